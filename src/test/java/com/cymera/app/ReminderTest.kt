/*
 * Checks ReminderAlarm end to end. schedule sets an alarm at kickoff, and firing it posts a
 * notification on the match_kickoff_reminders channel. Tapping that notification opens
 * MainActivity on the match chat, and cancel removes both the alarm and the notification. A boot
 * broadcast rebuilds alarms from the match_reminders preferences. The alarms and notifications
 * getters fetch fresh handles on each use and are inspected through Robolectric shadows.
 */
package com.cymera.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val phone = Phone.rule()

    private val alarms get() = shadowOf(Phone.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = Phone.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test fun reminderNotifiesAtKickoffAndItsTapOpensTheMatch() {
        val kickoff = System.currentTimeMillis() + 600_000
        // The arguments are the match id, notification id 77, the trigger time, the title and the
        // body. The call must report success.
        assertTrue(ReminderAlarm.schedule(Phone.context, "1001", 77, kickoff, "Arsenal v Chelsea", "Kickoff now"))
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(kickoff, alarm.triggerAtTime)
        // The alarm's PendingIntent is fired directly rather than by moving the clock, and settle
        // lets the notification be posted.
        alarm.operation!!.send()
        Phone.settle(100)
        val notification = shadowOf(notifications).getNotification(77)
        assertEquals("match_kickoff_reminders", notification.channelId)
        assertTrue(notifications.getNotificationChannel(notification.channelId).name.isNotBlank())
        assertEquals("Arsenal v Chelsea", shadowOf(notification).contentTitle)
        assertEquals("Kickoff now", shadowOf(notification).contentText)
        // savedIntent is the intent wrapped in the tap action. Starting it must open MainActivity
        // on match 1001's chat.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val controller = Phone.start(tap)
        val activity = controller.get()
        Phone.waitFor("match chat") { "Kickoff in five!" in Phone.texts(activity) }
        // A second reminder's tap reaches the running screen.
        controller.newIntent(Intent(tap).putExtra("match_reminder_match_id", "1002"))
        Phone.waitFor("other match") { "Chat closed" in Phone.texts(activity) }
        // Cancelling by notification id 77 clears both the pending alarm and the shown
        // notification.
        ReminderAlarm.cancel(Phone.context, 77)
        assertNull(alarms.nextScheduledAlarm)
        assertNull(shadowOf(notifications).getNotification(77))
    }

    @Test fun bootReschedulesFutureCompleteReminders() {
        val now = System.currentTimeMillis()
        val prefs = Phone.context.getSharedPreferences("match_reminders", Context.MODE_PRIVATE).edit()
            .putStringSet("selected_ids", setOf("future", "past", "no-id", "later"))
        // Notification ids are index + 1 (1, 3, 4), and "no-id" gets none. Only "future" and
        // "later" should be rebuilt: "past" has already passed and "no-id" lacks a notification
        // id.
        listOf("future" to now + 60_000, "past" to now - 60_000, "no-id" to now + 60_000, "later" to now + 120_000)
            .forEachIndexed { index, (id, at) ->
                prefs.putLong("trigger_$id", at).putString("title_$id", id).putString("body_$id", "body")
                if (id != "no-id") prefs.putInt("notification_$id", index + 1)
            }
        prefs.commit()
        // setPackage addresses the broadcast to the app's own receivers.
        Phone.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Phone.context.packageName))
        Phone.settle(100)
        val scheduled = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
        assertEquals(listOf(now + 60_000, now + 120_000), scheduled)
        // Each rebuilt alarm must be RTC_WAKEUP so it can fire while the device sleeps.
        assertTrue(alarms.scheduledAlarms.all { it.type == AlarmManager.RTC_WAKEUP })
    }
}
