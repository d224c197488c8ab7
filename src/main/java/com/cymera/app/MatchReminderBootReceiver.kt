/*
 * Re-schedules each stored match reminder whose trigger time is still in the future. It reads the
 * selected ids and each id's trigger, notification id, title and body from the match_reminders
 * preferences, then passes them to ReminderAlarm.schedule.
 */
package com.cymera.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MatchReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("match_reminders", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val ids = prefs.getStringSet("selected_ids", emptySet()) ?: emptySet()
        ids.forEach { id ->
            val triggerAt = prefs.getLong("trigger_$id", 0L)
            // Past trigger times and missing ones, which read as 0, are dropped, so nothing fires
            // late.
            if (triggerAt <= now) return@forEach
            val notificationId = prefs.getInt("notification_$id", 0)
            // A notification id of 0 marks missing data, so that reminder is skipped.
            if (notificationId == 0) return@forEach
            ReminderAlarm.schedule(
                context,
                id,
                notificationId,
                triggerAt,
                prefs.getString("title_$id", "").orEmpty(),
                prefs.getString("body_$id", "").orEmpty(),
            )
        }
    }
}
