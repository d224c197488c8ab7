/*
 * Binds the partner SDK's fullscreen ads to the facade's units: the interstitial, and the rewarded
 * ad, whose close tells whether the view was completed.
 */
package com.mibetro.ads

import android.app.Activity
import com.mbridge.msdk.out.MBFullscreenAd
import com.mbridge.msdk.out.MBFullscreenAdListener

internal object InterstitialPartner {
    /**
     * The activity is not used here and only fits FullscreenAdUnit's bind type; the two objects
     * differ only in the format they pass.
     */
    fun bind(activity: Activity, placement: MibeTroConfig.Placement, events: AdUnitEvents): PartnerAd =
        partnerAd(placement, events, MibeTroAdFormat.INTERSTITIAL)
}

internal object RewardedPartner {
    fun bind(activity: Activity, placement: MibeTroConfig.Placement, events: AdUnitEvents): PartnerAd =
        partnerAd(placement, events, MibeTroAdFormat.REWARDED)
}

private fun partnerAd(
    placement: MibeTroConfig.Placement,
    events: AdUnitEvents,
    format: MibeTroAdFormat,
): PartnerAd {
    // Each bind builds a new SDK ad, so a unit that dropped its ad after a failure or a close gets
    // a fresh one.
    val ad = MBFullscreenAd(placement.placementId, placement.unitId)
    ad.setListener(object : MBFullscreenAdListener {
        override fun onLoadSuccess() = events.onUnitLoaded(format)
        // A load failure stays quiet unless a show waits on it, while a show failure is always
        // reported.
        override fun onLoadFail(message: String) = events.onUnitFailed(format, message, false)
        override fun onShowFail(message: String) = events.onUnitFailed(format, message, true)
        override fun onAdShow() = events.onUnitShown(format)
        override fun onAdClick() = events.onUnitClicked(format)
        override fun onAdClose(completed: Boolean) {
            // onUnitCompleted comes first and only for a full view, and an early close sends
            // onUnitClosed alone.
            if (completed) events.onUnitCompleted(format)
            events.onUnitClosed(format, completed)
        }
    })
    return object : PartnerAd {
        override val isReady: Boolean
            get() = ad.isReady()
        override fun load() = ad.load()
        override fun show(activity: Activity) = ad.show(activity)
    }
}
