package com.mibetro.ads

/**
 * What the facade reports to the app, always on the main thread. Every callback has an empty
 * default, so an app overrides only what it needs.
 */
interface MibeTroAdListener {
    fun onAdLoaded(format: MibeTroAdFormat) {}
    fun onAdFailedToLoad(format: MibeTroAdFormat, message: String) {}
    fun onAdShown(format: MibeTroAdFormat) {}
    fun onAdClicked(format: MibeTroAdFormat) {}
    fun onAdCompleted(format: MibeTroAdFormat) {}
    fun onAdDismissed(format: MibeTroAdFormat, completed: Boolean) {}
    fun onRewardEarned() {}
}
