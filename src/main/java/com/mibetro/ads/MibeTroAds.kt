/*
 * Coordinates two fullscreen ad formats behind one facade: the first request starts a background
 * fetch of remote configuration, and the parsed result is used to start the partner SDK on the
 * main thread. Until the config is stored and the partner reports success, requests wait in a
 * single pending slot. That slot is replayed on success, or failed through the listener on any
 * error. Both FullscreenAdUnit instances report through one shared event handler, which forwards
 * events to the app listener on the main thread, grants rewards and refills the interstitial.
 * Activity lifecycle callbacks track the last resumed activity so background preloads have
 * something to bind to.
 */
package com.mibetro.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Ad-Maven ads entry point: the app integrates ONLY this, never a partner SDK. We pull its
 * configuration from Ad-Maven and start the partner SDK with it.
 */
object MibeTroAds {

    private const val TAG = "MibeTroAds"

    /**
     * Set to true only inside a main-thread post after partner success; once it is true,
     * ensureInitializing never starts another fetch.
     */
    @Volatile private var initialized = false
    /**
     * compareAndSet lets exactly one caller start an init. Every failure path resets it to false,
     * so a later request can retry.
     */
    private val initInFlight = AtomicBoolean(false)
    /**
     * Listener callbacks, pending replay, partner start and post-init bookkeeping are all posted
     * through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Events from the fullscreen units (interstitial and rewarded share one handler). */
    private val unitEvents = object : AdUnitEvents {
        override fun onUnitLoaded(format: MibeTroAdFormat) = notify { it.onAdLoaded(format) }
        // Failures flagged with reportToApp false are dropped here; only that flag decides whether
        // the app hears about them.
        override fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean) {
            if (reportToApp) notifyFailed(format, message)
        }
        override fun onUnitShown(format: MibeTroAdFormat) = notify { it.onAdShown(format) }
        override fun onUnitClicked(format: MibeTroAdFormat) = notify { it.onAdClicked(format) }
        override fun onUnitCompleted(format: MibeTroAdFormat) = notify { it.onAdCompleted(format) }
        // Dismissal is always reported first. For example, a rewarded ad closed with completed
        // false yields only onAdDismissed and no onRewardEarned.
        override fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean) {
            notify { it.onAdDismissed(format, completed) }
            // Rewarded only pays out for a genuinely completed view.
            if (format == MibeTroAdFormat.REWARDED && completed) {
                Log.d(TAG, "user earned the reward")
                notify { it.onRewardEarned() }
            }
            // Only interstitial closes trigger a refill; the rewarded unit is never preloaded
            // automatically.
            if (format == MibeTroAdFormat.INTERSTITIAL) maybeAutoPreload()
        }
    }

    /**
     * Both units share the same events handler and differ in format and in the partner bind
     * function they receive.
     */
    private val interstitialUnit = FullscreenAdUnit(
        MibeTroAdFormat.INTERSTITIAL, unitEvents, InterstitialPartner::bind,
    )
    private val rewardedUnit = FullscreenAdUnit(
        MibeTroAdFormat.REWARDED, unitEvents, RewardedPartner::bind,
    )

    @JvmStatic
    val isInterstitialReady: Boolean
        get() = interstitialUnit.isReady

    @JvmStatic
    val isRewardedReady: Boolean
        get() = rewardedUnit.isReady

    @Volatile private var autoPreload = true

    /** Whether to preload the next interstitial automatically after it closes. */
    @JvmStatic
    fun setAutoPreload(enabled: Boolean) {
        // Enabling re-checks at once, so an idle, unfilled interstitial is loaded without waiting
        // for the next close. Disabling only stops future automatic preloads.
        autoPreload = enabled
        if (enabled) maybeAutoPreload()
    }

    @JvmStatic
    var listener: MibeTroAdListener? = null
    /**
     * Written on the fetch thread before startPartner is posted; it is volatile so main-thread
     * reads see it.
     */
    @Volatile private var resolvedConfig: MibeTroConfig? = null

    /**
     * Holds the reason for the latest failed init and is cleared when a new attempt passes the
     * app-id check.
     */
    @Volatile private var initFailure: String? = null

    /** A pending preload/show waiting for initialization to finish. */
    private class PendingRequest(
        val format: MibeTroAdFormat,
        val action: Action,
        val activity: WeakReference<Activity>,
    )

    private enum class Action { PRELOAD, SHOW }

    /**
     * At most one request waits for init; queueUntilReady decides which one is kept.
     */
    private var pending: PendingRequest? = null

    /**
     * Starts initialization ahead of the first ad request. Network-bound: the config fetch
     * runs on its own thread. Calling the public entry points later just reuses this init.
     */
    internal fun autoInitialize(context: Context) {
        ensureInitializing(context.applicationContext)
    }

    @JvmStatic fun preloadInterstitial(activity: Activity) = request(MibeTroAdFormat.INTERSTITIAL, Action.PRELOAD, activity)
    @JvmStatic fun showInterstitial(activity: Activity) = request(MibeTroAdFormat.INTERSTITIAL, Action.SHOW, activity)
    @JvmStatic fun preloadRewarded(activity: Activity) = request(MibeTroAdFormat.REWARDED, Action.PRELOAD, activity)
    @JvmStatic fun showRewarded(activity: Activity) = request(MibeTroAdFormat.REWARDED, Action.SHOW, activity)

    /**
     * There are three outcomes. Before init the request is queued. After init, a format with no
     * placement is failed with a message built from its label. Otherwise the request goes to that
     * format's unit.
     */
    private fun request(format: MibeTroAdFormat, action: Action, activity: Activity) {
        if (!isReadyToBind()) {
            queueUntilReady(format, action, activity)
            return
        }
        val placement = placementFor(format)
        if (placement == null) {
            notifyFailed(format, "${format.label} is not configured for this app")
            return
        }
        val unit = unitFor(format)
        when (action) {
            Action.PRELOAD -> unit.preload(activity, placement)
            Action.SHOW -> unit.show(activity, placement)
        }
    }

    /**
     * The when is exhaustive, so adding a format to the enum forces a new branch here.
     */
    private fun unitFor(format: MibeTroAdFormat): FullscreenAdUnit = when (format) {
        MibeTroAdFormat.INTERSTITIAL -> interstitialUnit
        MibeTroAdFormat.REWARDED -> rewardedUnit
    }

    /**
     * Returns null before the config arrives, or when the config yields no placement for the
     * format.
     */
    private fun placementFor(format: MibeTroAdFormat): MibeTroConfig.Placement? {
        val config = resolvedConfig ?: return null
        return when (format) {
            MibeTroAdFormat.INTERSTITIAL -> config.defaultPlacement()
            MibeTroAdFormat.REWARDED -> config.rewardedPlacement()
        }
    }

    private fun ensureInitializing(appContext: Context) {
        // Registration is attempted on every call, before the init guard, so a failed registration
        // gets retried.
        registerLifecycle(appContext)
        if (initialized || !initInFlight.compareAndSet(false, true)) return

        val appId = MibeTroManifest.readMibeTroAppId(appContext)
        // A missing app id fails immediately on the caller's thread and starts no thread. The flag
        // is reset, so each later request re-reads the manifest.
        if (appId.isNullOrBlank()) {
            initInFlight.set(false)
            val reason = "Ad-Maven SDK is not configured (missing com.mibetro.ads.APP_ID in the app manifest)"
            initFailure = reason
            Log.w(TAG, reason)
            failPending(reason)
            return
        }
        initFailure = null

        // The network fetch and parsing run on a separate named thread. Any Throwable, including a
        // parse error, becomes a failure posted to the main thread.
        Thread({
            try {
                val json = MibeTroConfigFetcher.fetch(
                    "https://publishers.ad-maven.com/api/public/sdk_config", appId,
                )
                val config = MibeTroConfigParser.parse(json)
                resolvedConfig = config
                // resolvedConfig is assigned before this post, so from then on isReadyToBind
                // depends only on initialized.
                mainHandler.post { startPartner(appContext, config) }
            } catch (t: Throwable) {
                val reason = "could not load Ad-Maven config: ${t.message ?: t.javaClass.simpleName}"
                Log.e(TAG, reason, t)
                mainHandler.post {
                    initInFlight.set(false)
                    initFailure = reason
                    failPending(reason)
                }
            }
        }, "mibetro-config").start()
    }

    /**
     * Runs on the main thread through the post above. The partner's flags are set before init is
     * called.
     */
    private fun startPartner(appContext: Context, config: MibeTroConfig) {
        try {
            MBridgeConstans.DEBUG = false
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            sdk.setConsentStatus(
                appContext,
                1,
            )
            sdk.setDoNotTrackStatus(appContext, false)
            sdk.setCoppaStatus(appContext, false)
            sdk.init(
                sdk.getMBConfigurationMap(config.partnerAppId, config.partnerAppKey),
                appContext,
                object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        Log.d(TAG, "partner SDK initialized")
                        mainHandler.post {
                            // initialized must be true before replayPending. Otherwise request
                            // would see isReadyToBind as false and re-queue the replayed request.
                            initialized = true
                            replayPending()
                            // Units are idle now; fill the interstitial so it's warm for the first show.
                            maybeAutoPreload()
                        }
                    }

                    override fun onInitFail(reason: String) {
                        Log.w(TAG, "partner SDK initialization failed: $reason")
                        mainHandler.post {
                            initInFlight.set(false)
                            initFailure = reason
                            failPending(reason)
                        }
                    }
                },
            )
        } catch (t: Throwable) {
            // Synchronous exceptions from partner setup are handled like onInitFail, but directly,
            // because this code already runs on the main thread.
            initInFlight.set(false)
            val reason = t.message ?: t.javaClass.simpleName
            initFailure = reason
            Log.e(TAG, "initialization threw", t)
            failPending(reason)
        }
    }

    /**
     * Both conditions are required: the config alone means the partner has not started yet.
     */
    private fun isReadyToBind(): Boolean = initialized && resolvedConfig != null

    /** Keep a single pending request while init runs. */
    private fun queueUntilReady(format: MibeTroAdFormat, action: Action, activity: Activity) {
        // Example: a queued interstitial SHOW followed by a rewarded PRELOAD keeps the SHOW. An
        // interstitial PRELOAD followed by a rewarded PRELOAD is replaced by the rewarded one.
        val current = pending
        // A queued SHOW is never replaced; otherwise the newest call wins.
        if (current?.action != Action.SHOW) {
            pending = PendingRequest(format, action, WeakReference(activity))
        }
        Log.d(TAG, "request queued until init completes: ${format.label} $action")
        // If an earlier init died, give it another try.
        ensureInitializing(activity.applicationContext)
    }

    /** Preloads the interstitial in the background when auto-preload is on and it isn't ready yet. */
    private fun maybeAutoPreload() {
        // Skips the preload when auto-preload is off, init is unfinished or the interstitial is
        // already filled. It also needs a live resumed activity.
        if (!autoPreload || !isReadyToBind() || interstitialUnit.isReady) return
        val activity = currentActivity?.get() ?: return
        val placement = resolvedConfig?.defaultPlacement() ?: return
        interstitialUnit.preload(activity, placement)
    }

    private fun replayPending() {
        val request = pending ?: return
        // The slot is cleared before replaying so each queued request runs at most once.
        pending = null
        val activity = request.activity.get()
        if (activity == null) {
            // No activity to bind a fullscreen ad to; drop it silently.
            return
        }
        // Runs against the now-ready state, so the request binds straight to its unit or fails for
        // lack of a placement.
        request(request.format, request.action, activity)
    }

    private fun failPending(reason: String) {
        // The failure is reported under the queued request's format; with nothing queued, the
        // error reaches the app only through the log.
        val request = pending ?: return
        pending = null
        notifyFailed(request.format, reason)
    }

    /** The last resumed activity, used for automatic preloads. */
    private var currentActivity: WeakReference<Activity>? = null

    /** Whether the activity lifecycle callbacks are registered. */
    private var lifecycleRegistered = false

    private fun registerLifecycle(appContext: Context) {
        // The flag is set only when the context is an Application, so other contexts leave it
        // false and the next call tries again.
        if (lifecycleRegistered) return
        (appContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {
                    currentActivity = WeakReference(activity)
                }
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {
                    // The identity check stops the destruction of an older activity from clearing
                    // a newer resumed one.
                    if (currentActivity?.get() === activity) currentActivity = null
                }
            },
        ) ?: return
        lifecycleRegistered = true
    }

    private inline fun notify(crossinline block: (MibeTroAdListener) -> Unit) {
        // The listener is captured when the event fires. With no listener nothing is posted, and a
        // listener set later never receives events that were already posted.
        val target = listener ?: return
        mainHandler.post { block(target) }
    }

    private fun notifyFailed(format: MibeTroAdFormat, message: String) {
        // Always delivered on the main thread, matching the other listener callbacks.
        val target = listener ?: return
        mainHandler.post { target.onAdFailedToLoad(format, message) }
    }
}
