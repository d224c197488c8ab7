package com.mibetro.ads

/** The fullscreen ad formats the facade offers; label names a format in messages. */
enum class MibeTroAdFormat(val label: String) {
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
}
