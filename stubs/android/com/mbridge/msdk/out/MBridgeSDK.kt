/*
 * Stand-in for the partner ad SDK (see MBridgeConstans): init checks that an app id and key were
 * given, and reports on the main thread.
 */
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(reason: String)
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()
    @JvmStatic fun getMBridgeSDK(): MBridgeSDK = sdk
}

class MBridgeSDK internal constructor() {
    @Volatile internal var initialized = false
        private set

    fun setConsentStatus(context: Context, status: Int) {}
    fun setDoNotTrackStatus(context: Context, doNotTrack: Boolean) {}
    fun setCoppaStatus(context: Context, coppa: Boolean) {}

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf("app_id" to appId, "app_key" to appKey)

    fun init(configuration: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        val ok = !configuration["app_id"].isNullOrBlank() && !configuration["app_key"].isNullOrBlank()
        Handler(Looper.getMainLooper()).post {
            initialized = ok
            if (ok) listener.onInitSuccess() else listener.onInitFail("app id and key are required")
        }
    }
}
