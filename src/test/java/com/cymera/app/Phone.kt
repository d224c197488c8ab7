/*
 * Test helpers: the phone as the app meets it (no system credential service, the stand-in server
 * up with fresh state, a clock that never runs back between tests), and waits that let the main
 * looper run while the app's background threads talk to the server.
 */
package com.cymera.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cymera.stubs.StandInServer
import com.mibetro.ads.MibeTroAds
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

object Phone {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private var clockHigh = 0L

    private val cleanups = mutableListOf<() -> Unit>()

    /** Every test's rule: set up before it, and stop what it started after it. */
    fun rule() = object : ExternalResource() {
        override fun before() = setUp()
        override fun after() {
            cleanups.reversed().forEach { runCatching(it) }
            cleanups.clear()
        }
    }

    /** Runs after the test, so nothing it started reaches the next one. */
    fun later(cleanup: () -> Unit) { cleanups += cleanup }

    /** Fresh server state, no app state, and a clock past the last test's. */
    fun setUp() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        StandInServer.start()
        val now = SystemClock.elapsedRealtime()
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0L, clockHigh - now) + 3_600_000L))
        clockHigh = SystemClock.elapsedRealtime()
        // The ad SDK starts once per process; let it finish here rather than in a test that ends first.
        MibeTroAds.autoInitialize(context)
        val initialized = MibeTroAds::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        waitFor("ad SDK") { initialized.getBoolean(null) }
    }

    /** Moves the clock on and runs what falls due. */
    fun advance(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100L, end - SystemClock.uptimeMillis())))
        }
        clockHigh = maxOf(clockHigh, SystemClock.elapsedRealtime())
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller ->
            later { if (!controller.get().isDestroyed) controller.pause().stop().destroy() }
        }

    /** Signs in as the phone's Google account would, without the page; returns the signed-in api. */
    fun signIn(): AccountApi {
        val api = AccountApi(context)
        val clientId = api.execute("google_begin").getString("client_id")
        val claims = JSONObject().put("aud", clientId).put("email", "dana.reyes@example.com")
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray()) + "."
        api.execute("google_login", JSONObject().put("id_token", token))
        return api
    }

    /** Runs the main looper until the condition holds, failing after ten seconds of real time. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets the app's background work and its posts back finish. */
    fun settle(millis: Long = 400) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Every text shown under the view, in drawing order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Every text field under the view, in drawing order. */
    fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first shown view under root with exactly this text. */
    fun find(root: View, text: String): TextView? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view with this text, or the nearest clickable parent of it. */
    fun tap(root: View, text: String) {
        var view: View = find(root, text) ?: error("no \"$text\" on screen: ${texts(root)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }
}
