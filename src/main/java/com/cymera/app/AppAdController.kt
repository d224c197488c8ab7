/*
 * Runs the in-app ads for one activity: a banner that rotates inside a host frame, and a gate
 * before playback that shows an SDK interstitial or a direct-link ad and then calls the caller's
 * continuation. Ad data is loaded on AppAdStore.io, and the results are posted back through a
 * main-looper handler. A result is dropped there if the generation, the store identity or
 * usability has changed since the work began. Continuations wait in fields until start(),
 * onActivityResult() or the SDK listener resumes them, and each runs at most once. Callers must
 * call start/stop with the lifecycle, pass results to onActivityResult, and call destroy at the
 * end.
 */
package com.cymera.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService

import com.mibetro.ads.MibeTroAdFormat
import com.mibetro.ads.MibeTroAdListener
import com.mibetro.ads.MibeTroAds

class AppAdController(private val activity: Activity) {
    /**
     * Every state change happens on the main thread: background blocks only read from the store
     * and post their results here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var slot: FrameLayout? = null
    private var placement = ""
    /**
     * The banner on screen and its decoded image. This class owns the bitmap, and clear() recycles
     * it.
     */
    private var shown: AppAd? = null
    private var bitmap: Bitmap? = null
    private var active = false
    /**
     * True while a banner load is running, so ticks and rebinds cannot start a second load at the
     * same time.
     */
    private var busy = false
    /**
     * Set while a play gate is in progress so repeated play requests are ignored. It is cleared
     * just before the continuation runs, or when the continuation is dropped.
     */
    private var pendingPlay = false
    private var afterInterstitial: (() -> Unit)? = null
    private var afterBrowser: (() -> Unit)? = null
    private var afterWebView: (() -> Unit)? = null
    /**
     * Set by stop() while a browser continuation waits. start() resumes only after the user has
     * really left, so a start that comes before the launch does not run the continuation early.
     */
    private var browserDeparted = false
    private var webViewReturned = false
    private var interstitialReturned = false
    private var interstitialEnabled = false
    /**
     * The store identity at the time the banner was shown. If the identity later differs,
     * refresh() removes the banner.
     */
    private var shownIdentity = ""
    private var interstitialIdentity = ""
    /**
     * Bumped by bindBanner() and stop(). refresh() captures it, and a load that finishes under an
     * older value is thrown away.
     */
    private var generation = 0
    private var destroyed = false
    private var browserIdentity = ""
    private var webViewIdentity = ""
    /**
     * Fallback for an interstitial that never reports back, so playback still goes on.
     */
    private val interstitialTimeout = Runnable { finishInterstitial() }

    /**
     * While active, refreshes the banner every 15 seconds and reposts itself. When inactive it
     * stops reposting, which ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (active && !destroyed) {
                refresh()
                handler.postDelayed(this, 15_000)
            }
        }
    }

    /**
     * A closed ad and a failed ad both resume playback, whether or not the ad completed. The work
     * is posted so it runs through the main handler queue.
     */
    private val interstitialListener = object : MibeTroAdListener {
        override fun onAdDismissed(format: MibeTroAdFormat, completed: Boolean) {
            handler.post { finishInterstitial() }
        }
        override fun onAdFailedToLoad(format: MibeTroAdFormat, message: String) {
            Log.w("KofuAds", "MibeTro interstitial failed: $message")
            handler.post { finishInterstitial() }
        }
    }

    /**
     * Preloading stays off until configureInterstitial() confirms that ads are allowed.
     * runCatching keeps SDK exceptions out of construction.
     */
    init {
        ApiConfig.initialize(activity.applicationContext)
        runCatching { MibeTroAds.setAutoPreload(false) }
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Bumping the generation first makes any load for the previous slot discard its result. The
     * new host stays hidden until a banner is ready.
     */
    fun bindBanner(host: FrameLayout, position: String) {
        generation += 1
        clear()
        slot = host
        placement = position
        host.visibility = View.GONE
        if (active) refresh()
    }

    /**
     * Registers the listener again on every start, so this controller reclaims the global SDK
     * listener. Removing the tick before posting it stops two loops from running after repeated
     * starts.
     */
    fun start() {
        if (destroyed) return
        active = true
        MibeTroAds.listener = interstitialListener
        handler.removeCallbacks(tick)
        handler.post(tick)
        // The browser continuation runs only if stop() marked a departure, and only if the
        // identity is the same as when the link was opened.
        afterBrowser?.takeIf { browserDeparted }?.let { action ->
            val identity = browserIdentity
            afterBrowser = null
            browserDeparted = false
            handler.post {
                pendingPlay = false
                if (usable() && identity == AppAdStore.identity(activity)) action()
            }
        }
        // A WebView or interstitial may have finished while the activity was stopped, when
        // usable() was false. These calls resume it now.
        continueAfterWebView()
        continueAfterInterstitial()
    }

    /**
     * The banner views are kept and only hidden, so the next refresh can show the same ad again.
     */
    fun stop() {
        if (afterBrowser != null) browserDeparted = true
        active = false
        generation += 1
        handler.removeCallbacks(tick)
        slot?.visibility = View.GONE
    }

    /**
     * destroyed is set before stop() so ticks and posted blocks see it. The listener is cleared
     * only if it is still this one, so a listener set elsewhere stays in place.
     */
    fun destroy() {
        destroyed = true
        stop()
        handler.removeCallbacks(interstitialTimeout)
        if (MibeTroAds.listener === interstitialListener) MibeTroAds.listener = null
        runCatching { MibeTroAds.setAutoPreload(false) }
        afterInterstitial = null
        afterBrowser = null
        afterWebView = null
        pendingPlay = false
        browserDeparted = false
        webViewReturned = false
        interstitialReturned = false
        clear()
        slot = null
    }

    /**
     * Returns true for this controller's request code even when nothing is waiting, so the caller
     * knows the result was consumed.
     */
    fun onActivityResult(requestCode: Int): Boolean {
        if (requestCode != WEBVIEW_REQUEST) return false
        if (afterWebView != null) {
            webViewReturned = true
            continueAfterWebView()
        }
        return true
    }

    /**
     * Needs both the return flag and usable(). If the result arrives while stopped, start() calls
     * this again. Both fields are cleared before posting, so the action runs once.
     */
    private fun continueAfterWebView() {
        val action = afterWebView ?: return
        if (!webViewReturned || !usable()) return
        val identity = webViewIdentity
        afterWebView = null
        webViewReturned = false
        handler.post {
            pendingPlay = false
            if (usable() && identity == AppAdStore.identity(activity)) action()
        }
    }

    /**
     * Does nothing when neither the flag nor the identity has changed. Disabling turns preload off
     * at once. Enabling checks permission on the io thread, then checks again on the main thread
     * that the state still matches.
     */
    fun configureInterstitial(enabled: Boolean) {
        if (destroyed) return
        val identity = AppAdStore.identity(activity)
        if (interstitialEnabled == enabled && interstitialIdentity == identity) return
        interstitialEnabled = enabled
        interstitialIdentity = identity
        if (!enabled) {
            runCatching { MibeTroAds.setAutoPreload(false) }
            return
        }
        AppAdStore.io.execute {
            val allowed = AppAdStore.adsAllowed(activity)
            handler.post {
                if (destroyed || !interstitialEnabled || identity != AppAdStore.identity(activity)) return@post
                runCatching { MibeTroAds.setAutoPreload(allowed) }
                // Preloads now only while active. Otherwise auto preload, which is already set,
                // covers later loads.
                if (allowed && active) {
                    runCatching { MibeTroAds.preloadInterstitial(activity) }
                        .onFailure { Log.w("KofuAds", "MibeTro preload failed: ${it.javaClass.simpleName}") }
                }
            }
        }
    }

    /**
     * Reached from the listener, from the timeout, or from a failed show. The flag is kept even
     * while inactive, so start() can resume later.
     */
    private fun finishInterstitial() {
        interstitialReturned = true
        continueAfterInterstitial()
    }

    private fun continueAfterInterstitial() {
        val action = afterInterstitial ?: return
        if (!interstitialReturned || !usable()) return
        afterInterstitial = null
        interstitialReturned = false
        // Cancels the timeout so it cannot fire after the interstitial has already been handled.
        handler.removeCallbacks(interstitialTimeout)
        handler.post {
            pendingPlay = false
            if (!usable()) return@post
            action()
        }
    }

    /**
     * The views are removed before the bitmap is recycled, so no ImageView still draws it.
     */
    private fun clear() {
        slot?.removeAllViews()
        slot?.visibility = View.GONE
        shown = null
        bitmap?.recycle()
        bitmap = null
    }

    private fun usable() = active && !destroyed && !activity.isFinishing && !activity.isDestroyed

    /**
     * Captures the generation, placement and shown banner so the background block works on a fixed
     * snapshot.
     */
    private fun refresh() {
        if (busy || slot == null || placement.isEmpty()) return
        val identity = AppAdStore.identity(activity)
        if (shown != null && identity != shownIdentity) clear()
        busy = true
        val through = generation
        val target = placement
        val keep = shown
        AppAdStore.io.execute {
            val candidates = AppAdStore.load(activity).filter { it.type == "banner" && it.placement == target }
            // The banner on screen stays as long as it is not eligible for a new impression.
            val kept = candidates.find { it == keep }?.takeUnless { AppAdStore.eligible(activity, it) }
            // If the shown banner is still configured and not yet eligible again, it is kept.
            // Otherwise the first eligible candidate with an image that decodes wins. Candidates
            // whose image fails are skipped.
            var fresh: AppAd? = kept
            var selectedImage: Bitmap? = null
            if (kept == null) {
                for (candidate in candidates) {
                    if (!AppAdStore.eligible(activity, candidate)) continue
                    val image = AppAdStore.image(candidate.image) ?: continue
                    fresh = candidate
                    selectedImage = image
                    break
                }
            }
            val chosen = fresh
            val chosenImage = selectedImage
            handler.post {
                // On a stale result, the unused image is recycled. If the controller is still
                // usable, the load is retried so the new slot or identity gets a banner.
                if (through != generation || !usable() || identity != AppAdStore.identity(activity)) {
                    chosenImage?.recycle()
                    busy = false
                    if (usable()) refresh()
                } else {
                    busy = false
                    // A new choice replaces the old banner and records an impression. A kept
                    // banner is only made visible again, because stop() hid it.
                    if (kept == null) {
                        clear()
                        if (chosen != null && chosenImage != null) {
                            shown = chosen
                            bitmap = chosenImage
                            shownIdentity = identity
                            showBanner(chosen, chosenImage)
                            AppAdStore.record(activity, chosen)
                        } else Log.d(
                            "KofuAds",
                            "No eligible banner for $target (configured=${candidates.size}); check delay, interval and daily cap"
                        )
                    } else slot?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds a vertical box with a label above a 64 dp image. Tapping the image opens the ad's
     * URL.
     */
    private fun showBanner(ad: AppAd, image: Bitmap) {
        val host = slot ?: return
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(3), dp(8), dp(5))
            setBackgroundColor(0xFFF3F4F6.toInt())
        }
        box.addView(TextView(activity).apply {
            text = "Advertisement · ${ad.provider}"
            textSize = 10f
            setTextColor(0xFF737985.toInt())
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2))
        box.addView(ImageView(activity).apply {
            setImageBitmap(image)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Advertisement from ${ad.provider}"
            setOnClickListener { open(ad.url) }
        }, LinearLayout.LayoutParams(-1, dp(64)))
        host.addView(box, FrameLayout.LayoutParams(-1, -2))
        host.visibility = View.VISIBLE
    }

    /**
     * Opens only URLs that AppAdStore.https accepts. If no activity can handle the link, a toast
     * is shown instead.
     */
    private fun open(url: String) {
        if (!AppAdStore.https(url)) return
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(activity, "Could not open advertisement", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Runs the play gate and then reports whether ads are allowed. It uses the cached answer, or
     * fetches it on the io thread. A changed identity reports false.
     */
    fun beforeVelaPlay(proceed: (Boolean) -> Unit) {
        beforePlay {
            if (!usable()) return@beforePlay
            val cached = AppAdStore.cachedAdsAllowed(activity)
            if (cached != null) {
                proceed(cached)
                return@beforePlay
            }
            val identity = AppAdStore.identity(activity)
            AppAdStore.io.execute {
                val adsAllowed = AppAdStore.adsAllowed(activity)
                handler.post {
                    if (usable()) proceed(adsAllowed && identity == AppAdStore.identity(activity))
                }
            }
        }
    }

    /**
     * Order of the gate: a pending gate ignores the call, and an unusable activity proceeds at
     * once without ads. With the interstitial disabled or ads not allowed, the direct-link path
     * runs. With ads allowed, the interstitial is shown. An unknown permission is fetched first.
     */
    fun beforePlay(proceed: () -> Unit) {
        if (pendingPlay) return
        if (!usable()) return proceed()
        pendingPlay = true
        val identity = AppAdStore.identity(activity)
        if (!interstitialEnabled) return continueBeforePlay(proceed, identity)
        val allowed = AppAdStore.cachedAdsAllowed(activity)
        if (allowed == null) {
            AppAdStore.io.execute {
                val adsAllowed = AppAdStore.adsAllowed(activity)
                handler.post {
                    if (!usable()) { pendingPlay = false; return@post }
                    if (interstitialEnabled && identity == AppAdStore.identity(activity) && adsAllowed) {
                        runCatching { MibeTroAds.setAutoPreload(true) }
                        showInterstitialBeforePlay(proceed)
                    } else {
                        if (!adsAllowed) runCatching { MibeTroAds.setAutoPreload(false) }
                        continueBeforePlay(proceed, identity)
                    }
                }
            }
        } else if (!allowed) {
            runCatching { MibeTroAds.setAutoPreload(false) }
            continueBeforePlay(proceed, identity)
        } else {
            runCatching { MibeTroAds.setAutoPreload(true) }
            showInterstitialBeforePlay(proceed)
        }
    }

    private fun showInterstitialBeforePlay(proceed: () -> Unit) {
        // If the activity is no longer usable when the interstitial ends, the continuation is
        // dropped and the gate is released.
        afterInterstitial = { if (usable()) proceed() else pendingPlay = false }
        interstitialReturned = false
        handler.removeCallbacks(interstitialTimeout)
        // Starts a 20 second timer. A show that throws ends the wait at once through
        // finishInterstitial().
        handler.postDelayed(interstitialTimeout, 20_000)
        runCatching { MibeTroAds.showInterstitial(activity) }
            .onFailure {
                Log.w("KofuAds", "MibeTro show failed: ${it.javaClass.simpleName}")
                finishInterstitial()
            }
    }

    /**
     * Picks the first eligible direct ad placed before_play. If there is none, or the identity has
     * changed, play proceeds at once.
     */
    private fun continueBeforePlay(proceed: () -> Unit, identity: String) {
        AppAdStore.io.execute {
            val ad = AppAdStore.load(activity).firstOrNull {
                it.type == "direct" && it.placement == "before_play" && AppAdStore.eligible(activity, it)
            }
            handler.post {
                if (!usable()) { pendingPlay = false; return@post }
                if (ad == null || identity != AppAdStore.identity(activity)) { pendingPlay = false; return@post proceed() }
                // The impression is recorded only after the launch succeeds. If the launch throws,
                // the waiting state is cleared and play proceeds.
                if (ad.openMode == "webview") {
                    afterWebView = proceed
                    webViewIdentity = identity
                    webViewReturned = false
                    try {
                        activity.startActivityForResult(
                            Intent(activity, DirectAdWebViewActivity::class.java)
                                .putExtra("url", ad.url)
                                .putExtra("seconds", ad.webViewSeconds)
                                .putExtra("provider", ad.provider),
                            WEBVIEW_REQUEST
                        )
                        AppAdStore.record(activity, ad)
                    } catch (e: Exception) {
                        afterWebView = null
                        webViewReturned = false
                        pendingPlay = false
                        Log.w("KofuAds", "Could not open ad WebView: ${e.javaClass.simpleName}")
                        proceed()
                    }
                    return@post
                }
                // The continuation is stored before the launch, so the stop() caused by leaving
                // the app marks the departure.
                afterBrowser = proceed
                browserIdentity = identity
                browserDeparted = false
                try {
                    if (ad.openMode == "custom_tabs") {
                        // Finds the packages that offer the Custom Tabs service and lets
                        // CustomTabsClient pick one. If none is found, the code throws so the
                        // failure path runs. The tab is then tied to that package.
                        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                        val customTabsPackage = activity.packageManager.queryIntentServices(serviceIntent, 0)
                            .map { it.serviceInfo.packageName }
                            .distinct()
                            .let { packages -> CustomTabsClient.getPackageName(activity, packages, false) }
                            ?: throw ActivityNotFoundException("No Custom Tabs provider")
                        val tabs = CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .setDefaultColorSchemeParams(
                                CustomTabColorSchemeParams.Builder().setToolbarColor(0xFF101B30.toInt()).build()
                            )
                            .build()
                        tabs.intent.setPackage(customTabsPackage)
                        tabs.launchUrl(activity, Uri.parse(ad.url))
                    } else {
                        // Any other open mode hands the URL to a plain view intent.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)))
                    }
                    AppAdStore.record(activity, ad)
                } catch (e: Exception) {
                    // Undoes the waiting state so play is not blocked, then continues to the
                    // player.
                    afterBrowser = null
                    browserDeparted = false
                    pendingPlay = false
                    Log.w("KofuAds", "Could not open Direct Link: ${e.javaClass.simpleName}")
                    if (ad.openMode == "custom_tabs") {
                        Toast.makeText(
                            activity,
                            "Custom Tabs is unavailable. Continuing to player.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    proceed()
                }
            }
        }
    }

    companion object {
        /**
         * Request code used to start the ad WebView and checked in onActivityResult.
         */
        private const val WEBVIEW_REQUEST = 7249
    }
}
