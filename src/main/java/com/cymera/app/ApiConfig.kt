/*
 * Resolves the base URL for API calls. It starts from a constant fallback, then uses a value saved
 * in shared preferences once initialize runs, and later a value fetched from a remote text file on
 * background threads. The main thread only ever reads the cache. Other threads go through refresh,
 * which throttles fetches and accepts only a body that passes normalize. A successful fetch
 * updates both the volatile cache and the preferences, and origin derives scheme plus authority
 * from the current base.
 */
package com.cymera.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import java.io.Reader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

object ApiConfig {
    private const val CONFIG_URL = "https://raw.githubusercontent.com/example-owner/fb/main/guide.txt"
    private const val FALLBACK = "https://api-host.example/api"
    private const val MAX_CONFIG_LENGTH = 2048
    private const val REFETCH_MS = 5 * 60 * 1000L
    private const val FAILURE_BACKOFF_MS = 30 * 1000L

    /**
     * Volatile so that main-thread reads in base see values written by refresh on other threads
     * without taking the lock.
     */
    @Volatile private var cached: String = FALLBACK
    /**
     * Both timestamps start at minus the refetch interval so the first refresh passes both gates:
     * with now = 0, 0 - (-300000) = 300000, which is not below either limit.
     */
    private var lastAttempt = -REFETCH_MS
    private var lastSuccess = -REFETCH_MS
    private var prefs: SharedPreferences? = null

    @Synchronized
    fun initialize(context: Context) {
        // Only the first call loads preferences; later calls leave the cache as it is.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("kofu_api_config", Context.MODE_PRIVATE)
        cached = normalize(prefs?.getString("base", null)) ?: FALLBACK
    }

    // Accepts only a plain https URL without credentials, query, fragment or whitespace.
    internal fun normalize(value: String?): String? = runCatching {
        val clean = value?.trim()?.removePrefix("\uFEFF")?.trimEnd('/') ?: return null
        val uri = URI(clean)
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null ||
            uri.query != null || uri.fragment != null || clean.any(Char::isWhitespace)
        ) null else clean
    }.getOrNull()

    fun base(): String {
        // The main thread never blocks on the network; it gets whatever was last cached.
        if (Looper.myLooper() == Looper.getMainLooper()) return cached
        return refresh()
    }

    @Synchronized
    private fun refresh(): String {
        val now = SystemClock.elapsedRealtime()
        if (now - lastSuccess < REFETCH_MS) return cached
        // A success suppresses fetches for 5 minutes, while failed attempts are spaced at least 30
        // seconds apart.
        if (now - lastAttempt < FAILURE_BACKOFF_MS) return cached
        // Set before the request so that a failed fetch still starts the backoff window.
        lastAttempt = now

        // Any failure, including a bad status, an oversized body or a rejected URL, is swallowed
        // and the previous cached value is returned.
        runCatching {
            val connection = URL(CONFIG_URL).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            try {
                connection.connectTimeout = 4_000
                connection.readTimeout = 4_000
                connection.setRequestProperty("Accept", "text/plain")
                connection.setRequestProperty("Cache-Control", "no-cache")
                check(connection.responseCode == 200)
                val next = connection.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readTextLimited(MAX_CONFIG_LENGTH) }
                    .let { normalize(it) }
                    ?: error("Invalid API base")
                cached = next
                prefs?.edit()?.putString("base", next)?.apply()
                lastSuccess = SystemClock.elapsedRealtime()
            } finally {
                connection.disconnect()
            }
        }
        return cached
    }

    // Reads one char past the limit so an oversized body is detected.
    private fun Reader.readTextLimited(limit: Int): String {
        val buffer = CharArray(limit + 1)
        var count = 0
        while (count < buffer.size) {
            val read = read(buffer, count, buffer.size - count)
            if (read < 0) break
            count += read
        }
        check(count <= limit)
        return String(buffer, 0, count)
    }

    @Throws(URISyntaxException::class)
    fun origin(): String {
        val uri = URI(base())
        return "${uri.scheme}://${uri.rawAuthority}/"
    }
}
