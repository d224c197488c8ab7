/*
 * Drives the account page of a started MainActivity with Robolectric, tapping controls by their
 * text and checking both the screen and the account records StandInServer holds. signIn,
 * confirmDialog and waitForText are shared steps: sign in with Google, press the positive button
 * of the newest alert dialog, and wait for a text to show with no request in flight. The tests
 * cover editing the profile and signing out, password rules, linking Telegram, a request that ends
 * while the screen is detached, the policy dialog, an expired session, back handling and the
 * membership card's states.
 */
package com.cymera.app

import android.app.AlertDialog
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import com.cymera.stubs.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val phone = Phone.rule()

    private fun signIn(): MainActivity {
        val activity = Phone.start().get()
        Phone.tap(activity.accountScreen, "Sign in with Google")
        // The signed-in address appearing on the screen marks the profile as loaded.
        Phone.waitFor("profile") { "dana.reyes@example.com" in Phone.texts(activity.accountScreen) }
        return activity
    }

    private fun confirmDialog() {
        // Only the newest alert dialog is pressed, so this call must follow the step that opened
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun waitForText(activity: MainActivity, text: String) =
        Phone.waitFor(text) { text in Phone.texts(activity.accountScreen) && !activity.accountScreen.busy }

    @Test fun googleSignInEditProfileAndSignOut() {
        val activity = signIn()
        assertTrue("Dana Reyes" in Phone.texts(activity.accountScreen))
        Phone.tap(activity.accountScreen, "Edit profile")
        // The name is padded with spaces, and the server's record must hold it trimmed.
        Phone.fields(activity.accountScreen)[0].setText("  Dana R.  ")
        Phone.tap(activity.accountScreen, "Save changes")
        waitForText(activity, "Dana R.")
        assertEquals("Dana R.", StandInServer.account("dana.reyes@example.com")!!.getString("name"))
        Phone.tap(activity.accountScreen, "Sign out")
        confirmDialog()
        waitForText(activity, "Sign in with Google")
        // A fresh AccountApi reads the stored preferences, so this shows the token was removed
        // from storage, not only from the screen.
        assertFalse(AccountApi(activity).hasSession())
    }

    @Test fun changePasswordChecksLocallyThenAtTheServer() {
        val activity = signIn()
        Phone.tap(activity.accountScreen, "Change password")
        fun save(current: String, next: String, confirm: String) {
            // The fields are filled in order: current password, new password, confirmation.
            Phone.fields(activity.accountScreen).zip(listOf(current, next, confirm)).forEach { (field, value) -> field.setText(value) }
            Phone.tap(activity.accountScreen, "Save changes")
        }
        // Five characters fail the local length rule before any request is made.
        save("kickoff-2026", "short", "short")
        waitForText(activity, "Use at least 8 characters (maximum 72 bytes).")
        save("kickoff-2026", "long enough 1", "long enough 2")
        waitForText(activity, "Passwords do not match.")
        // A wrong current password passes the local checks, so only the server can reject it.
        save("wrong-one", "penalty-spot", "penalty-spot")
        waitForText(activity, "Current password is incorrect.")
        save("kickoff-2026", "penalty-spot", "penalty-spot")
        // On success the form closes and the profile with its membership card comes back.
        waitForText(activity, "Telegram membership")
        assertEquals("Password updated.", ShadowToast.getTextOfLatestToast())
        assertEquals("penalty-spot", StandInServer.account("dana.reyes@example.com")!!.getString("password"))
    }

    private fun linkTelegram(activity: MainActivity, telegramId: Long, username: String) {
        Phone.tap(activity.accountScreen, "Link Telegram")
        Phone.waitFor("link opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val link = shadowOf(activity).nextStartedActivity.data.toString()
        assertTrue(link, link.startsWith("https://t.me/SampleLinkHelper?start="))
        // The user presses Start in the bot, which reaches the server as the bot's update.
        val bot = URL("${ApiConfig.base()}/telegram_bot").openConnection() as HttpURLConnection
        bot.requestMethod = "POST"
        bot.doOutput = true
        // The body carries the start token cut from the link, and the Telegram id and username
        // that the card shows later.
        bot.outputStream.use {
            it.write(JSONObject().put("text", "/start " + link.substringAfter("start="))
                .put("from", JSONObject().put("id", telegramId).put("username", username)).toString().toByteArray())
        }
        assertEquals(200, bot.responseCode)
        // Check status fetches the state that the bot update left on the server, which now awaits
        // confirmation.
        Phone.tap(activity.accountScreen, "Check status")
        waitForText(activity, "Confirm your account")
        assertTrue("@$username" in Phone.texts(activity.accountScreen))
        Phone.tap(activity.accountScreen, "Confirm Telegram")
        confirmDialog()
    }

    @Test fun telegramLinkConfirmCheckAndUnlink() {
        val activity = signIn()
        assertTrue("Not connected" in Phone.texts(activity.accountScreen))
        // The server counts the first Telegram id as a channel member and the second as not, as
        // the two outcomes show.
        linkTelegram(activity, 5550001, "dana_r")
        waitForText(activity, "Member verified")
        assertTrue("Open channel" in Phone.texts(activity.accountScreen))
        Phone.tap(activity.accountScreen, "Open channel")
        assertEquals("https://t.me/cymera_channel", shadowOf(activity).nextStartedActivity.data.toString())
        // Unlinking and then linking again shows that a second link works on the same account.
        Phone.tap(activity.accountScreen, "Unlink Telegram")
        confirmDialog()
        waitForText(activity, "Not connected")
        linkTelegram(activity, 5550009, "not_in_channel")
        waitForText(activity, "Not a member")
        assertTrue("Join channel" in Phone.texts(activity.accountScreen))
    }

    @Test fun requestEndingWhileDetachedLeavesTheScreenUsable() {
        val activity = Phone.start().get()
        val screen = activity.accountScreen
        val page = screen.parent as ViewGroup
        Phone.tap(screen, "Sign in with Google")
        // The request is still running when the screen leaves the window, so it ends while
        // detached, and busy must still clear.
        page.removeView(screen)
        Phone.waitFor("request end") { !screen.busy }
        page.addView(screen)
        // A second sign-in from the re-attached screen must go through.
        Phone.tap(screen, "Sign in with Google")
        Phone.waitFor("profile") { "dana.reyes@example.com" in Phone.texts(screen) }
    }

    @Test fun termsDialogLoadsThePolicyPage() {
        val activity = Phone.start().get()
        Phone.tap(activity.accountScreen, "Terms and Privacy Policy")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("Terms & Privacy Policy" in Phone.texts(dialog.window!!.decorView))
        // Walks the dialog's views depth first and returns the first WebView it finds.
        fun web(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { web(group.getChildAt(it)) } }
        val url = shadowOf(web(dialog.window!!.decorView)!!).lastLoadedUrl
        assertEquals("${ApiConfig.base()}/app_account_policy.php", url)
        val page = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }
        assertTrue(page.contains("Privacy"))
    }

    @Test fun expiredSessionReturnsToSignIn() {
        val activity = signIn()
        // Later requests get 401, and AccountApi.execute forgets the stored session on that
        // status.
        StandInServer.expireSessions()
        Phone.tap(activity.accountScreen, "Edit profile")
        Phone.tap(activity.accountScreen, "Save changes")
        waitForText(activity, "Your session has expired. Please sign in again.")
        assertTrue("Sign in with Google" in Phone.texts(activity.accountScreen))
        assertFalse(AccountApi(activity).hasSession())
    }

    @Test fun backLeavesFormsAndGuestLeavesThePage() {
        val guest = Phone.start().get()
        Phone.tap(guest.accountScreen, "Continue as guest")
        // The guest choice calls the close callback that MainActivity passes in, which finishes
        // the activity.
        assertTrue(guest.isFinishing)
        val activity = signIn()
        Phone.tap(activity.accountScreen, "Edit profile")
        // Back from the edit form returns to the profile; handleBack then returns false, which
        // leaves the next back to the activity.
        activity.onBackPressed()
        assertTrue("Telegram membership" in Phone.texts(activity.accountScreen))
        assertFalse(activity.accountScreen.handleBack())
    }

    @Test fun membershipCardStates() {
        fun card(telegram: JSONObject): List<String> {
            // commit writes at once, so the screen built next reads this token, the empty user and
            // the card state.
            Phone.context.getSharedPreferences("kofu_account", 0).edit()
                .putString("token", "t").putString("user", "{}").putString("telegram", telegram.toString()).commit()
            // A plain Activity hosts the screen, so none of MainActivity's ads, config or
            // heartbeat start.
            val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
            return Phone.texts(AccountScreen(activity, AccountApi(activity), false, "en",
                Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper())) {})
        }
        // A member whose last check never happened is unverified, yet may open the channel.
        val unchecked = card(JSONObject().put("linked", true).put("member", true).put("telegram_id", 5))
        assertTrue(unchecked.containsAll(listOf("Check unavailable", "Open channel", "ID 5", "Not checked yet")))
        // A pending confirmation wins over the linked state and names the account to confirm.
        val pending = card(JSONObject().put("linked", true).put("pending_confirmation", true).put("pending_username", "kim"))
        assertTrue(pending.containsAll(listOf("Confirm your account", "Confirm Telegram", "@kim", "Confirmation required")))
    }
}
