/*
 * Checks the app's ads with Robolectric: the bottom banner, the ad config that AppAdStore reads
 * and clamps, the frequency rules for each ad, the interstitial that MibeTroAds plays before
 * playback, direct-link ads in DirectAdWebViewActivity or a browser, the rewarded flow, and
 * VisibleAdTimer on a clock the test moves. Ad sources and app config come from StandInServer,
 * whose JSON a test edits before it starts the activity. frequency opens the preferences where
 * impressions are counted per source id, and source picks one source out of the server's ad config
 * so a test can change it.
 */
package com.cymera.app

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.cymera.stubs.StandInServer
import com.mibetro.ads.MibeTroAdFormat
import com.mibetro.ads.MibeTroAdListener
import com.mibetro.ads.MibeTroAds
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @get:Rule val phone = Phone.rule()

    /**
     * Impression counts sit under count_<id> and the time of the last impression under last_<id>.
     */
    private fun frequency() = Phone.context.getSharedPreferences("kofu_ad_frequency", 0)
    /**
     * first throws when the server's config has no source with that id.
     */
    private fun source(id: Int) = StandInServer.adConfig.getJSONArray("sources").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("id") == id }
    }

    @Test fun bannerShowsRecordsAndOpensItsLink() {
        val activity = Phone.start().get()
        Phone.waitFor("banner") { "Advertisement · SportShop" in Phone.texts(activity) }
        // Showing the banner records exactly one impression for source 11.
        assertEquals(1, frequency().getInt("count_11", 0))
        // The banner image is found by its content description, and single fails if there is none
        // or more than one.
        val image = ArrayList<View>().also {
            activity.window.decorView.findViewsWithText(it, "Advertisement from SportShop", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.single()
        image.performClick()
        assertEquals("https://api-host.example/ads/kit-sale", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test fun noBannerWhenAdsAreDisabled() {
        // Ads are disabled before the activity starts; after pending work settles, no label and no
        // impression may appear.
        StandInServer.adConfig.put("ads_disabled", true)
        val activity = Phone.start().get()
        Phone.settle(800)
        assertFalse(Phone.texts(activity).any { it.startsWith("Advertisement") })
        assertEquals(0, frequency().getInt("count_11", 0))
    }

    @Test fun configKeepsValidSourcesAndClampsTheirNumbers() {
        // Worked through: an interval of 0 becomes 1,000 ms, a cap of -4 becomes 0, and the
        // missing first delay becomes 60,000 ms.
        source(11).put("interval_seconds", 0).put("daily_cap", -4).remove("first_delay_seconds")
        // The popup open mode comes back as external, and 900 webview seconds are cut to 600.
        source(12).put("open_mode", "popup").put("webview_seconds", 900)
        val ads = AppAdStore.load(Phone.context)
        // A popup type and a plain-http target are left out.
        assertEquals(listOf(11, 12), ads.map { it.id })
        assertEquals(listOf(1_000L, 0, 60_000L), ads[0].let { listOf(it.interval, it.cap, it.delay) }.map { (it as Number).toLong() })
        assertEquals("external" to 600, ads[1].openMode to ads[1].webViewSeconds)
        assertEquals(true, AppAdStore.cachedAdsAllowed(Phone.context))
        // A premium account skips what hides for premium.
        StandInServer.account("dana.reyes@example.com")!!.put("premium", true)
        // Source 11 hides for premium after the sign-in while source 12 is set not to, so only 12
        // stays.
        source(12).put("hide_for_premium", 0)
        Phone.signIn()
        // After a premium sign-in the cached flag turns null.
        assertNull(AppAdStore.cachedAdsAllowed(Phone.context))
        assertEquals(listOf(12), AppAdStore.load(Phone.context).map { it.id })
    }

    @Test fun eligibilityByDelayIntervalAndDailyCap() {
        // An ad with a one-minute interval and a daily cap of two, not yet shown.
        val ad = AppAd(91, "n", "p", "banner", "bottom", "https://a.example", "https://a.example/i.png", 60_000, 0, 2, true)
        assertTrue(AppAdStore.eligible(Phone.context, ad))
        // A first delay of a year keeps an ad that has not been shown ineligible.
        assertFalse("first delay", AppAdStore.eligible(Phone.context, ad.copy(delay = 365L * 86_400_000)))
        // The interval counts in wall-clock time since the last impression.
        fun shownAgo(millis: Long) = frequency().edit().putLong("last_91", System.currentTimeMillis() - millis).commit()
        AppAdStore.record(Phone.context, ad)
        // Right after an impression the last time is now, well inside the minute.
        assertFalse("interval", AppAdStore.eligible(Phone.context, ad))
        shownAgo(61_000)
        assertTrue(AppAdStore.eligible(Phone.context, ad))
        AppAdStore.record(Phone.context, ad)
        shownAgo(61_000)
        // The second impression reaches the cap of two, so the interval having passed no longer
        // helps.
        assertFalse("daily cap", AppAdStore.eligible(Phone.context, ad))
        // A cap of 0 sets no daily limit.
        assertTrue("no cap", AppAdStore.eligible(Phone.context, ad.copy(cap = 0)))
    }

    @Test fun interstitialBeforePlayThenContinuesOnce() {
        // Enabled before start, so onStart configures the interstitial from the first run.
        StandInServer.appConfig.put("interstitial_enabled", true)
        val activity = Phone.start().get()
        Phone.waitFor("interstitial ready") { MibeTroAds.isInterstitialReady }
        var played = 0
        activity.ads.beforePlay { played++ }
        // A second request while the first still waits adds no play, and no direct ad page is
        // started.
        activity.ads.beforePlay { played++ }
        Phone.waitFor("play") { played == 1 }
        Phone.settle()
        assertEquals(1, played)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Stopped just as the ad ends, that play is dropped and the next request plays.
        MibeTroAds.preloadInterstitial(activity)
        Phone.waitFor("refilled") { MibeTroAds.isInterstitialReady }
        val controllerListener = MibeTroAds.listener!!
        // Delegation keeps every controller callback; only the dismissal also posts a stop, so the
        // controller halts just after the ad closes.
        MibeTroAds.listener = object : MibeTroAdListener by controllerListener {
            override fun onAdDismissed(format: MibeTroAdFormat, completed: Boolean) {
                controllerListener.onAdDismissed(format, completed)
                Handler(Looper.getMainLooper()).post { activity.ads.stop() }
            }
        }
        // This play must be dropped: played ends at 2, not 12.
        activity.ads.beforePlay { played += 10 }
        Phone.settle()
        activity.ads.start()
        activity.ads.beforePlay { played++ }
        Phone.waitFor("play after stop") { played == 2 }
        // An interstitial that never reports back lets play go on after 20 seconds.
        MibeTroAds.listener = null
        MibeTroAds.preloadInterstitial(activity)
        Phone.waitFor("refilled") { MibeTroAds.isInterstitialReady }
        activity.ads.beforePlay { played++ }
        Phone.settle()
        assertEquals(2, played)
        Phone.advance(20_000)
        assertEquals(3, played)
    }

    @Test fun directAdInTheWebViewPageThenPlay() {
        val activity = Phone.start().get()
        var played = 0
        activity.ads.beforePlay { played++ }
        // The direct ad page is started for a result, and play waits on that result.
        Phone.waitFor("ad page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DirectAdWebViewActivity::class.java.name, started.intent.component!!.className)
        assertEquals("https://api-host.example/ads/match-pass", started.intent.getStringExtra("url"))
        // The ad page receives its URL and a five-second lock as extras.
        assertEquals(5, started.intent.getIntExtra("seconds", 0))
        assertEquals(0, played)
        // Handing back the page's result lets play go on, and the direct ad is counted for source
        // 12.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        Phone.waitFor("play") { played == 1 }
        assertEquals(1, frequency().getInt("count_12", 0))
    }

    @Test fun directAdInTheBrowserThenPlayOnReturn() {
        source(12).put("open_mode", "external")
        val controller = Phone.start()
        val activity = controller.get()
        var played = 0
        activity.ads.beforePlay { played++ }
        Phone.waitFor("browser") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://api-host.example/ads/match-pass", shadowOf(activity).nextStartedActivity.data.toString())
        // Leaving for the browser stops the activity, and play waits until the activity comes
        // back.
        controller.pause().stop()
        assertEquals(0, played)
        controller.start().resume()
        Phone.waitFor("play") { played == 1 }
    }

    @Test fun customTabsUnavailableOrNoAdPlaysAtOnce() {
        // With no Custom Tabs available, a toast tells the user and play goes on at once.
        source(12).put("open_mode", "custom_tabs")
        val activity = Phone.start().get()
        var played = 0
        activity.ads.beforePlay { played++ }
        Phone.waitFor("play") { played == 1 }
        assertEquals("Custom Tabs is unavailable. Continuing to player.", ShadowToast.getTextOfLatestToast())
        // With no sources at all, play goes on and no activity is started.
        StandInServer.adConfig.put("sources", JSONArray())
        val bare = Phone.start().get()
        bare.ads.beforePlay { played++ }
        Phone.waitFor("play without ad") { played == 2 }
        assertNull(shadowOf(bare).nextStartedActivity)
    }

    @Test fun velaPlayLearnsWhetherAdsAreAllowed() {
        StandInServer.adConfig.put("ads_disabled", true).put("sources", JSONArray())
        val activity = Phone.start().get()
        var allowed: Boolean? = null
        // The callback receives false when ads are disabled.
        activity.ads.beforeVelaPlay { allowed = it }
        Phone.waitFor("answer") { allowed != null }
        assertEquals(false, allowed)
    }

    @Test fun rewardOnlyForACompletedView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<String>()
        MibeTroAds.listener = object : MibeTroAdListener {
            override fun onAdShown(format: MibeTroAdFormat) { seen += "shown" }
            override fun onAdDismissed(format: MibeTroAdFormat, completed: Boolean) { seen += "dismissed $completed" }
            override fun onRewardEarned() { seen += "reward" }
        }
        Phone.later { MibeTroAds.listener = null }
        // The rewarded ad is shown through the facade on a plain activity.
        MibeTroAds.showRewarded(activity)
        Phone.waitFor("reward") { "reward" in seen }
        // The reward arrives after the dismissal that reports a completed view.
        assertEquals(listOf("shown", "dismissed true", "reward"), seen)
        // A view closed early earns nothing.
        val events = MibeTroAds::class.java.getDeclaredField("unitEvents").apply { isAccessible = true }.get(null)
        events.javaClass.getMethod("onUnitClosed", MibeTroAdFormat::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(events, MibeTroAdFormat.REWARDED, false)
        Phone.settle(100)
        // An early close adds only its dismissal, and no reward follows.
        assertEquals(listOf("shown", "dismissed true", "reward", "dismissed false"), seen)
    }

    @Test fun adPageClosesAfterItsVisibleSeconds() {
        val intent = Intent(Phone.context, DirectAdWebViewActivity::class.java)
            .putExtra("url", "https://api-host.example/ads/match-pass").putExtra("seconds", 5).putExtra("provider", "PassNet")
        val controller = Robolectric.buildActivity(DirectAdWebViewActivity::class.java, intent).setup()
        val page = controller.get()
        assertTrue("Advertisement · PassNet" in Phone.texts(page))
        // The close button is found by its current text, because the countdown keeps changing that
        // text.
        fun close() = Phone.find(page.window.decorView, Phone.texts(page).first { it.startsWith("Close") })!!
        // 3.1 of 5 seconds have been visible, so close stays locked and the click is ignored.
        Phone.advance(3_100)
        assertTrue(close().text.startsWith("Close in "))
        close().performClick()
        assertFalse(page.isFinishing)
        // Time away from the screen does not count.
        controller.pause()
        Phone.advance(60_000)
        controller.resume()
        Phone.advance(2_400)
        // 3.1 + 2.4 = 5.5 visible seconds, which reaches the 5-second lock.
        assertEquals("Close", close().text)
        close().performClick()
        assertTrue(page.isFinishing)
    }

    @Test fun visibleAdTimerCountsOnlyRunningTime() {
        var now = 1_000L
        // The clock is a lambda over now, so the test moves time by hand.
        val timer = VisibleAdTimer(5_000) { now }
        timer.resume()
        now = 3_000
        timer.resume()
        // The first stamp at 1,000 stays, so at 3,000 only 2,000 of the 5,000 ms have run.
        assertEquals("a second resume keeps the first stamp", 3_000, timer.getRemainingMillis())
        timer.pause()
        now = 50_000
        // The timer is paused, so the jump to 50,000 adds nothing.
        assertEquals(3_000, timer.getRemainingMillis())
        timer.resume()
        now = 40_000
        // Resumed at 50,000, a clock reading 40,000 gives negative time, which counts as zero.
        assertEquals("a clock running back counts as nothing", 3_000, timer.getRemainingMillis())
        now = 60_000
        // From 50,000 to 60,000 is 10,000 ms, more than the 3,000 left.
        assertEquals(0, timer.getRemainingMillis())
        // A negative length gives 0, never a negative remainder.
        assertEquals(0, VisibleAdTimer(-5, { now }).getRemainingMillis())
    }
}
