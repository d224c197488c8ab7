/*
 * Fetches the ad configuration for the current account, filters it and caches it for a minute. It
 * also keeps per-ad frequency counters in shared preferences and downloads banner bitmaps. load is
 * the entry point; adsAllowed and cachedAdsAllowed read the flags it sets. identity, fetched,
 * sources, adsDisabled and valid are shared state, written only under the object's lock. Callers
 * check eligible before showing an ad and call record after showing it, so the interval and daily
 * cap advance.
 */
package com.cymera.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object AppAdStore {
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"
    val io: ExecutorService = Executors.newFixedThreadPool(2)
    val started: Long = SystemClock.elapsedRealtime()
    private var identity: String? = null
    /**
     * Starts one full window in the past, so the first load always fetches, even right after boot.
     */
    private var fetched = -60_000L
    private var sources = emptyList<AppAd>()
    /**
     * Defaults to disabled, so no config means no ads.
     */
    private var adsDisabled = true

    /**
     * An empty string stands for a signed-out user; no bearer header is sent for it.
     */
    fun identity(context: Context): String =
        AccountApi(context).chatToken().orEmpty()

    @Synchronized fun load(context: Context): List<AppAd> {
        val user = identity(context)
        val now = SystemClock.elapsedRealtime()
        // A cache hit needs the same account and an age under 60 s; a failed fetch returns an
        // empty list until then.
        if (user == identity && now - fetched < 60_000L) return if (valid) sources else emptyList()
        identity = user
        fetched = now
        // State is cleared before the request, so any failure below leaves valid false and sources
        // empty.
        valid = false
        sources = emptyList()
        try {
            (URL(ApiConfig.base() + "/app_ad_config.php")
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection).run {
                connectTimeout = 5_000
                readTimeout = 5_000
                // With redirects off, any 3xx response is not 200, so it throws and is logged as
                // unavailable.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Referer", ApiConfig.origin())
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
                if (user.isNotEmpty()) setRequestProperty("Authorization", "Bearer $user")
                try {
                    val encryptedResponse = ApiResponseCrypto.prepare(this)
                    val code = responseCode
                    if (code != HttpURLConnection.HTTP_OK) error("Ad config HTTP $code")
                    val json = JSONObject(
                        encryptedResponse.read(this, code, 1024 * 1024)
                    )
                    check(json.optBoolean("success"))
                    // The account changed while the request was running; drop this result.
                    if (user != identity(context)) return emptyList()
                    // A missing flag counts as disabled. When disabled, sources stays empty.
                    adsDisabled = json.optBoolean("ads_disabled", true)
                    if (!adsDisabled) {
                        val premium = json.optBoolean("premium")
                        val array = json.optJSONArray("sources")
                        sources = (0 until (array?.length() ?: 0)).mapNotNull { index ->
                            val item = array?.optJSONObject(index) ?: return@mapNotNull null
                            val type = item.optString("ad_type")
                            val placement = item.optString("placement")
                            // Only banner and direct types are kept; an item that is not a JSON
                            // object is skipped.
                            if (type !in setOf("banner", "direct")) return@mapNotNull null
                            val target = item.optString("target_url")
                            if (!https(target)) return@mapNotNull null
                            if (type == "banner") {
                                val image = item.optString("image_url")
                                // Only banners need an https image; direct ads keep whatever
                                // image_url holds.
                                if (!https(image)) return@mapNotNull null
                            }
                            // A missing hide_for_premium counts as 1, so premium users skip such
                            // items unless the server sends 0.
                            if (premium && item.optInt("hide_for_premium", 1) == 1) return@mapNotNull null
                            // Seconds become milliseconds after clamping: an interval of 0 becomes
                            // 1 s (1000 ms), a missing interval becomes 300 s (300_000 ms), and a
                            // negative daily_cap becomes 0, which means no cap.
                            AppAd(
                                item.optInt("id"),
                                item.optString("name"),
                                item.optString("provider"),
                                type,
                                placement,
                                target,
                                item.optString("image_url"),
                                item.optLong("interval_seconds", 300).coerceIn(1, 86_400) * 1000L,
                                item.optLong("first_delay_seconds", 60).coerceIn(0, 86_400) * 1000L,
                                item.optInt("daily_cap").coerceAtLeast(0),
                                item.optInt("hide_for_premium", 1) == 1,
                                item.optString("open_mode").takeIf {
                                    // Any other open_mode, including an empty one, falls back to
                                    // external.
                                    it in setOf("webview", "custom_tabs")
                                } ?: "external",
                                item.optInt("webview_seconds", 5).coerceIn(0, 600)
                            )
                        }
                    }
                    Log.d(
                        "KofuAds",
                        "Config loaded: sources=${sources.size}, " +
                            "exempt=${json.optBoolean("ads_disabled")}, " +
                            "premium=${json.optBoolean("premium")}"
                    )
                    // Set only after a full parse, so cached answers never come from a half-read
                    // config.
                    valid = true
                } finally {
                    disconnect()
                }
            }
        } catch (error: Throwable) {
            Log.w("KofuAds", "Ad config unavailable: ${error.message}")
        }
        return sources
    }

    /**
     * Runs load first, so it may block on the network; the result is true only after a valid
     * config that does not disable ads.
     */
    @Synchronized fun adsAllowed(context: Context): Boolean = load(context).let { valid && !adsDisabled }
    /**
     * Never hits the network: null means unknown, because the account changed, the last load
     * failed or the cache is 60 s old or more.
     */
    fun cachedAdsAllowed(context: Context): Boolean? = synchronized(this) {
        if (identity(context) != identity || !valid || SystemClock.elapsedRealtime() - fetched >= 60_000L) null else !adsDisabled
    }
    private var valid = false
    /**
     * Needs an https scheme, a non-blank host and no user info; a parse error gives false.
     */
    fun https(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)

    /**
     * The first delay counts from when this object was created. The interval counts in wall-clock
     * time from the last record call for this ad id.
     */
    fun eligible(context: Context, ad: AppAd): Boolean {
        if (SystemClock.elapsedRealtime() - started < ad.delay) return false
        val preferences = context.getSharedPreferences("kofu_ad_frequency", Context.MODE_PRIVATE)
        val last = preferences.getLong("last_${ad.id}", 0L)
        if (System.currentTimeMillis() - last < ad.interval) return false
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The count belongs to the stored local date only; on a new day it reads as 0 without
        // touching storage.
        val count = if (preferences.getString("day_${ad.id}", "") == day) {
            preferences.getInt("count_${ad.id}", 0)
        } else 0
        // Example: with cap 3 and count 3 the ad is not eligible; with cap 0 it is never blocked
        // by count.
        return ad.cap == 0 || count < ad.cap
    }

    /**
     * Repeats eligible's day check, so the first impression of a new day stores a count of 1.
     */
    fun record(context: Context, ad: AppAd) {
        val preferences = context.getSharedPreferences("kofu_ad_frequency", Context.MODE_PRIVATE)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val count = if (preferences.getString("day_${ad.id}", "") == day) {
            preferences.getInt("count_${ad.id}", 0)
        } else 0
        preferences.edit()
            .putLong("last_${ad.id}", System.currentTimeMillis())
            .putString("day_${ad.id}", day)
            .putInt("count_${ad.id}", count + 1)
            .apply()
    }

    /**
     * Returns null on any failure, including non-200, an oversized body or an undecodable image,
     * and logs only the exception class.
     */
    fun image(url: String): Bitmap? = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "image/*")
            try {
                val code = responseCode
                check(code == HttpURLConnection.HTTP_OK)
                // The final URL after redirects must still be https.
                check(getURL().protocol == "https")
                val bytes = inputStream.use { source ->
                    var remaining = 5 * 1024 * 1024
                    val target = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = source.read(buffer)
                        if (count < 0) break
                        // The body is capped at 5 MiB; a read that goes past what remains aborts
                        // the download.
                        check(count <= remaining)
                        target.write(buffer, 0, count)
                        remaining -= count
                    }
                    target.toByteArray()
                }
                // A bounds-only decode reads the dimensions without building pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                check(bounds.outWidth > 0 && bounds.outHeight > 0)
                var sample = 1
                // Halves until it fits within 1200×400. Example: 4800×800 gives 2400 at 2, then
                // 1200 at 4, which stops with a height of 200, so the sample is 4.
                while (bounds.outWidth / sample > 1_200 || bounds.outHeight / sample > 400) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                    inSampleSize = sample
                })
            } finally {
                disconnect()
            }
        }
    }.getOrElse {
        Log.w("KofuAds", "Banner image unavailable: ${it.javaClass.simpleName}")
        null
    }
}
