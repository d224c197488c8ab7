/*
 * The app's start. It shows the account page above the banner slot, or the match chat when a
 * reminder's tap opened it for a match, and drives the ads, the remote config, the heartbeat and
 * the chat with its own lifecycle.
 */
package com.cymera.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.mibetro.ads.MibeTroAds
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * Shared with AccountScreen for its requests and shut down in onDestroy.
     */
    private val executor = Executors.newCachedThreadPool()
    private lateinit var page: FrameLayout
    internal lateinit var accountScreen: AccountScreen
    internal lateinit var ads: AppAdController
    private lateinit var config: RemoteAppConfig
    internal var chat: MatchChatView? = null
    /**
     * True between onStart and onStop; showPage reads it, so a chat opened by onNewIntent while
     * stopped is started by onStart rather than at once.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiConfig.initialize(this)
        MibeTroAds.autoInitialize(applicationContext)
        ads = AppAdController(this)
        // The callback reads config, so it must not run before this constructor returns and the
        // property is set.
        config = RemoteAppConfig(this) { ads.configureInterstitial(config.values.optBoolean("interstitial_enabled")) }
        val dark = getSharedPreferences("kofu_settings", MODE_PRIVATE).getBoolean("dark", false)
        accountScreen = AccountScreen(
            this, AccountApi(this), dark, AppLanguage.code(this), executor, Handler(Looper.getMainLooper())
        ) { finish() }
        page = FrameLayout(this)
        val slot = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The page takes all the height that the banner slot, which wraps its content at the
            // bottom, leaves over.
            addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(slot, LinearLayout.LayoutParams(-1, -2))
        })
        ads.bindBanner(slot, "bottom")
        showPage(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the intent that reopened the activity rather than the
        // first one.
        setIntent(intent)
        showPage(intent)
    }

    /** A reminder's match id that is a number opens that match's chat; anything else the account page. */
    private fun showPage(intent: Intent) {
        val matchId = intent.getStringExtra("match_reminder_match_id")?.toLongOrNull()
        // The previous chat is stopped before it is replaced, so it does not keep running off
        // screen.
        chat?.stop()
        chat = matchId?.let { MatchChatView(this, it) }
        page.removeAllViews()
        // The same AccountScreen instance is put back whenever no match id is given, so its views
        // keep their state.
        page.addView(chat ?: accountScreen, FrameLayout.LayoutParams(-1, -1))
        if (started) chat?.start()
    }

    override fun onStart() {
        super.onStart()
        started = true
        ads.start()
        config.start()
        // Applies the flag from the values already held, without waiting for the config callback.
        ads.configureInterstitial(config.values.optBoolean("interstitial_enabled"))
        // The label is chat while a match chat is shown, and profile otherwise.
        AppHeartbeat.start(this, this) { if (chat != null) "chat" else "profile" }
        chat?.start()
    }

    override fun onResume() {
        super.onResume()
        accountScreen.refreshTelegramView()
    }

    override fun onStop() {
        started = false
        chat?.stop()
        AppHeartbeat.stop(this)
        config.stop()
        ads.stop()
        super.onStop()
    }

    override fun onDestroy() {
        ads.destroy()
        config.destroy()
        executor.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // DirectAdWebViewActivity's close comes back here, and its request code goes to the ad
        // controller.
        ads.onActivityResult(requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // handleBack returns true when it closed a form; otherwise the default back finishes the
        // activity.
        if (!accountScreen.handleBack()) super.onBackPressed()
    }
}
