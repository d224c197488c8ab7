/*
 * Shows a direct-link ad page in a WebView under a bar with the provider's name. The close button
 * unlocks once the ad has been visible for the given seconds, counted by VisibleAdTimer only while
 * the activity is resumed. Closing finishes the activity, and the caller's onActivityResult hands
 * the request code back to AppAdController.
 */
package com.cymera.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

class DirectAdWebViewActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var timer: VisibleAdTimer
    private lateinit var close: TextView
    private lateinit var web: WebView

    private val tick = object : Runnable {
        override fun run() {
            val left = timer.getRemainingMillis()
            close.isEnabled = left == 0L
            close.text = if (left == 0L) "Close" else "Close in ${(left + 999) / 1000}s"
            if (left > 0L) handler.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timer = VisibleAdTimer(intent.getIntExtra("seconds", 5) * 1000L, SystemClock::elapsedRealtime)
        val density = resources.displayMetrics.density
        val pad = (12 * density).toInt()
        close = TextView(this).apply {
            textSize = 15f
            setTextColor(0xFF191B22.toInt())
            setPadding(pad, pad, pad, pad)
            setOnClickListener { if (timer.getRemainingMillis() == 0L) finish() }
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFF1F2F5.toInt())
            addView(TextView(this@DirectAdWebViewActivity).apply {
                text = "Advertisement · ${intent.getStringExtra("provider").orEmpty()}"
                textSize = 13f
                setTextColor(0xFF707581.toInt())
                setPadding(pad, 0, 0, 0)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(close)
        }
        web = WebView(this).apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams(-1, -2))
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        intent.getStringExtra("url")?.takeIf(AppAdStore::https)?.let(web::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        timer.resume()
        handler.post(tick)
    }

    override fun onPause() {
        timer.pause()
        handler.removeCallbacks(tick)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Leaving early would skip the ad; back works like close once it unlocks.
        if (timer.getRemainingMillis() == 0L) super.onBackPressed()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}
