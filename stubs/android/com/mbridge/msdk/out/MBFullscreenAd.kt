/*
 * Stand-in for the partner ad SDK's fullscreen ad (see MBridgeConstans): load succeeds once the
 * SDK is initialized; a shown ad reports shown, then closed as completed. Callbacks come on the
 * main thread.
 */
package com.mbridge.msdk.out

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface MBFullscreenAdListener {
    fun onLoadSuccess()
    fun onLoadFail(message: String)
    fun onShowFail(message: String)
    fun onAdShow()
    fun onAdClick()
    fun onAdClose(completed: Boolean)
}

class MBFullscreenAd(private val placementId: String, private val unitId: String) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: MBFullscreenAdListener? = null
    private var ready = false

    fun setListener(listener: MBFullscreenAdListener) { this.listener = listener }

    fun isReady(): Boolean = ready

    fun load() {
        main.post {
            if (MBridgeSDKFactory.getMBridgeSDK().initialized && placementId.isNotBlank() && unitId.isNotBlank()) {
                ready = true
                listener?.onLoadSuccess()
            } else listener?.onLoadFail("no fill")
        }
    }

    fun show(activity: Activity) {
        main.post {
            if (!ready || activity.isFinishing) {
                listener?.onShowFail("ad not ready")
                return@post
            }
            ready = false
            listener?.onAdShow()
            main.post { listener?.onAdClose(true) }
        }
    }
}
