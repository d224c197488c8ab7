/*
 * Schedules and cancels match reminder broadcasts to MatchReminderReceiver through AlarmManager.
 * The alarm carries the match id, notification id, title and body as extras, and both functions
 * key the PendingIntent by notification id and the same action.
 */
package com.cymera.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ReminderAlarm {
    fun schedule(
        context: Context,
        matchId: String,
        notificationId: Int,
        triggerAt: Long,
        title: String,
        body: String
    ): Boolean {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val receiverIntent = Intent(context, MatchReminderReceiver::class.java)
            .setAction(MatchReminderReceiver.ACTION)
            .putExtra(MatchReminderReceiver.EXTRA_MATCH_ID, matchId)
            .putExtra(MatchReminderReceiver.EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(MatchReminderReceiver.EXTRA_TITLE, title)
            .putExtra(MatchReminderReceiver.EXTRA_BODY, body)
        // The notification id is the request code, so scheduling again with that id replaces the
        // earlier alarm's extras through FLAG_UPDATE_CURRENT.
        alarm.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            PendingIntent.getBroadcast(
                context,
                notificationId,
                receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        return true
    }

    fun cancel(context: Context, notificationId: Int) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Extras are ignored when intents are matched, so action and request code alone find the
        // alarm; FLAG_NO_CREATE gives null when none exists, and then only the notification is
        // removed.
        PendingIntent.getBroadcast(
            context,
            notificationId,
            Intent(context, MatchReminderReceiver::class.java).setAction(MatchReminderReceiver.ACTION),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarm.cancel(it)
            it.cancel()
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(notificationId)
    }
}
