/*
 * FullscreenAdUnit's wrapper and partner ads send these upward; reportToApp decides whether a
 * failure reaches the app, and completed marks a full view.
 */
package com.mibetro.ads

/** Events a fullscreen unit reports to the facade. */
internal interface AdUnitEvents {
    fun onUnitLoaded(format: MibeTroAdFormat)
    fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean)
    fun onUnitShown(format: MibeTroAdFormat)
    fun onUnitClicked(format: MibeTroAdFormat)
    fun onUnitCompleted(format: MibeTroAdFormat)
    fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean)
}
