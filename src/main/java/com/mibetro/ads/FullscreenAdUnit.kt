/*
 * One fullscreen ad of one format. preload binds a partner ad for the placement and loads it;
 * show plays a ready ad, or loads one and plays it as soon as it is ready. A failure is reported to
 * the app only while a show waits on it; a background preload fails quietly.
 */
package com.mibetro.ads

import android.app.Activity

/** A partner's ad, bound to one placement, as a unit drives it. */
internal interface PartnerAd {
    val isReady: Boolean
    fun load()
    fun show(activity: Activity)
}

internal class FullscreenAdUnit(
    private val format: MibeTroAdFormat,
    private val events: AdUnitEvents,
    private val bind: (Activity, MibeTroConfig.Placement, AdUnitEvents) -> PartnerAd,
) {
    private var ad: PartnerAd? = null
    private var placement: MibeTroConfig.Placement? = null
    private var loading = false
    private var showOn: Activity? = null

    val isReady: Boolean
        get() = ad?.isReady == true

    /** Partner events pass through here first, so the unit's own state follows them. */
    private val partnerEvents = object : AdUnitEvents by events {
        override fun onUnitLoaded(format: MibeTroAdFormat) {
            loading = false
            events.onUnitLoaded(format)
            showOn?.let { activity -> showOn = null; ad?.show(activity) }
        }

        override fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean) {
            loading = false
            val waited = showOn != null
            showOn = null
            ad = null
            events.onUnitFailed(format, message, reportToApp || waited)
        }

        override fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean) {
            ad = null
            events.onUnitClosed(format, completed)
        }
    }

    fun preload(activity: Activity, placement: MibeTroConfig.Placement) {
        if (placement != this.placement) {
            ad = null
            loading = false
        }
        if (loading || isReady) return
        this.placement = placement
        loading = true
        ad = bind(activity, placement, partnerEvents).also { it.load() }
    }

    fun show(activity: Activity, placement: MibeTroConfig.Placement) {
        if (placement == this.placement && isReady) {
            ad?.show(activity)
            return
        }
        showOn = activity
        preload(activity, placement)
    }
}
