/*
 * Posts a high-priority match reminder notification built from the extras of the broadcast intent,
 * and tapping it opens MainActivity with the match id. The companion constants are the action and
 * extra keys a sender must use, plus the id of the channel the notifications are posted on.
 */
package com.cymera.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class MatchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a match id nothing is posted. A missing notification id falls back to 0.
        val matchId = intent.getStringExtra(EXTRA_MATCH_ID) ?: return
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8.0, and creating one that already exists does not
        // reset its importance, so it is safe to create it on every delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Match reminders",
                    NotificationManager.IMPORTANCE_HIGH,
                )
            )
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("match_reminder_match_id", matchId)
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking
            // a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the notification id as the request code keeps each reminder's PendingIntent
        // separate. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists, and
        // FLAG_IMMUTABLE is required from Android 12.
        val openPending = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(R.drawable.kofu_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EVENT)
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
        // Posting with the same id replaces the earlier notification for that reminder.
        manager.notify(notificationId, notification)
    }

    companion object {
        const val ACTION = "com.cymera.app.SHOW_MATCH_REMINDER"
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val CHANNEL_ID = "match_kickoff_reminders"
    }
}
