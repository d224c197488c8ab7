/*
 * Robolectric tests that drive RemoteAppConfig against StandInServer's app config and check the
 * dialogs and intents it produces. Most tests change StandInServer.appConfig first and then call
 * loaded(). That helper builds a fresh activity, starts a config and blocks until its values match
 * the server, so the change is in force before any assertion, and each new config counts as a new
 * session. Dialogs are read through shown() and dialogTexts(). Links are checked through the next
 * activity Robolectric recorded as started.
 */
package com.cymera.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.cymera.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @get:Rule val phone = Phone.rule()

    /**
     * A dismissed dialog stays the latest one, so this isShowing filter is what lets tests assert
     * that no dialog is up by checking for null.
     */
    private fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * Gives an empty list when no dialog shows, so a text check is simply false instead of failing
     * on null.
     */
    private fun dialogTexts() = shown()?.let { Phone.texts(it.window!!.decorView) }.orEmpty()

    private fun loaded(): Pair<Activity, RemoteAppConfig> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = RemoteAppConfig(activity) {}.also { Phone.later(it::destroy) }
        config.start()
        // The comparison is on the serialized JSON, so the wait ends only once the config holds
        // what the server holds right now, including puts a test made just before calling.
        Phone.waitFor("config") { config.values.toString() == StandInServer.appConfig.toString() }
        return activity to config
    }

    @Test fun startedAppShowsTheNoticeOnceWithItsLink() {
        val activity = Phone.start().get()
        Phone.waitFor("notice") { "Welcome to CymeRa" in dialogTexts() }
        Phone.tap(shown()!!.window!!.decorView, "Read more")
        assertEquals("https://api-host.example/news/welcome", shadowOf(activity).nextStartedActivity.data.toString())
        assertNull(shown())
        // A second launch shows no dialog at all and leaves the activity open; that is what
        // showing the notice once means here.
        val again = Phone.start().get()
        Phone.settle()
        assertNull(shown())
        assertFalse(again.isFinishing)
    }

    @Test fun noticeFrequencies() {
        StandInServer.appConfig.put("notice_frequency", "session").put("notice_url", "")
        val (_, config) = loaded()
        assertTrue("Welcome to CymeRa" in dialogTexts())
        // A cancelable notice without a link has only its close icon.
        assertFalse("Read more" in dialogTexts())
        shown()!!.dismiss()
        // With the session frequency the same config does not show the notice again, while the
        // next loaded() builds a new config and shows it.
        config.showPolicy()
        assertNull(shown())
        loaded()
        assertTrue("a new session shows it again", shown() != null)
        shown()!!.dismiss()
        StandInServer.appConfig.put("notice_frequency", "always")
        val (_, always) = loaded()
        shown()!!.dismiss()
        always.showPolicy()
        assertTrue(shown() != null)
    }

    @Test fun forcedUpdateComesBeforeTheNotice() {
        // A minimum code of 2 is above the installed version, so the update dialog takes the place
        // of the notice.
        StandInServer.appConfig.put("update_enabled", true).put("update_min_code", 2)
        val (activity, _) = loaded()
        assertTrue(dialogTexts().containsAll(listOf("UPDATE REQUIRED", "Update CymeRa", "Download APK")))
        assertFalse("Welcome to CymeRa" in dialogTexts())
        Phone.tap(shown()!!.window!!.decorView, "Download APK")
        assertEquals("https://api-host.example/downloads/cymera.apk", shadowOf(activity).nextStartedActivity.data.toString())
        // Installed version 1 meets a minimum of 1: no update dialog, the notice instead.
        StandInServer.appConfig.put("update_min_code", 1)
        shown()!!.dismiss()
        loaded()
        assertTrue("Welcome to CymeRa" in dialogTexts())
    }

    @Test fun pollBringsAChangedConfig() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var changes = 0
        val config = RemoteAppConfig(activity) { changes++ }.also { Phone.later(it::destroy) }
        config.start()
        Phone.waitFor("first load") { changes == 1 }
        StandInServer.appConfig.put("interstitial_enabled", true)
        // Moves the test clock by 300 000 ms, five minutes, which must be enough for one poll that
        // sees the changed config and calls the callback a second time.
        Phone.advance(300_000)
        Phone.waitFor("changed config") { changes == 2 }
        assertTrue(config.values.getBoolean("interstitial_enabled"))
    }

    @Test fun velaLaunchOrInstallDialogAndRetryOnReturn() {
        val (activity, config) = loaded()
        shown()!!.dismiss()
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so openVela finds the player missing and shows the install dialog.
        shadowOf(activity.application).checkActivities(true)
        config.openVela("m-1001")
        assertTrue(dialogTexts().containsAll(listOf("Vela Player required", "Not installed", "Install Vela Player")))
        Phone.tap(shown()!!.window!!.decorView, "Install Vela Player")
        // Calling stop and then start stands for leaving the app and coming back.
        config.stop()
        // Vela Player is installed meanwhile; coming back retries the launch.
        val vela = Intent(Intent.ACTION_VIEW, Uri.parse("velaplayer://app?data=m-1001"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(vela, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "app.vela.player"; name = "Player" }
        })
        config.start()
        assertNull(shown())
        assertEquals(vela.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test fun velaLinkRules() {
        val (activity, config) = loaded()
        // Writes the link and package straight into the loaded values, then returns the intent
        // openVela started for them.
        fun launched(link: String, pkg: String): Intent {
            config.values.put("vela_deeplink", link).put("vela_package", pkg)
            config.openVela("x")
            return shadowOf(activity).nextStartedActivity
        }
        // A configured link needs a valid package; without one the default link is used.
        assertEquals("velaplayer://app?data=x", launched("vela://open", "").data.toString())
        launched("vela://open/live", "app.vela.player").let {
            assertEquals("vela://open/live?data=x", it.data.toString())
            assertEquals("app.vela.player", it.`package`)
        }
        // Web and other forbidden schemes never become the player link.
        assertEquals("velaplayer://app?data=x", launched("https://evil.example", "app.vela.player").data.toString())
        // A package name without a dot is also refused, so the default link is used.
        assertEquals("velaplayer://app?data=x", launched("vela://open", "noDots").data.toString())
    }
}
