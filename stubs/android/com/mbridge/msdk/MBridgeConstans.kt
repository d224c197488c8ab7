/*
 * Stand-in for the partner ad SDK that MibeTroAds starts (it can't be had here): a plain SDK whose
 * init succeeds for any app id and key, whose ads load, and whose shown ad reports shown, then
 * closed as completed. Only the members the facade and its partners call.
 */
package com.mbridge.msdk

object MBridgeConstans {
    @JvmField var DEBUG = false
}
