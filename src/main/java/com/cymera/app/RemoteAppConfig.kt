/*
 * Fetches a JSON config from the server on a single worker thread and caches it in shared
 * preferences. Results are applied inside handler posts on the main thread, where the dialog and
 * flag state changes. start and stop limit polling to while the screen is active. showPolicy picks
 * a forced update dialog over a notice. openVela launches an external player by deeplink or offers
 * an install dialog, and start retries the launch after the user returns. destroy should come last
 * because it shuts the worker down for good.
 */
package com.cymera.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.net.toUri
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Loads the remote app configuration and shows update, notice and Vela Player dialogs.
 */
class RemoteAppConfig(
    private val activity: Activity,
    private val changed: () -> Unit,
) {
    private val prefs = activity.getSharedPreferences("kofu_remote_config", Activity.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var dialog: Dialog? = null
    private var active = false
    private var busy = false
    private var destroyed = false
    private var updateDialog = false
    private var awaitingInstall = false
    private var retryVela: (() -> Boolean)? = null
    /**
     * Malformed cached JSON falls back to an empty object, so every opt lookup returns its
     * default.
     */
    var values = try { JSONObject(prefs.getString("config", "{}")!!) } catch (_: Throwable) { JSONObject() }
        private set
    /**
     * Notice ids with "session" frequency that were shown during this instance's lifetime.
     */
    private val sessionSeen = mutableSetOf<String>()

    private val poll = object : Runnable {
        // Refreshes now and then every 300,000 ms (5 minutes) while active; stop cancels the
        // pending run.
        override fun run() { if (active) { refresh(); handler.postDelayed(this, 300_000L) } }
    }

    fun start() {
        active = true
        // The user tapped install earlier, so launching is retried once and the install dialog
        // closes if it works.
        if (awaitingInstall) {
            awaitingInstall = false
            if (retryVela?.invoke() == true) finishVelaInstall()
        }
        // Removing callbacks first keeps a second start call from creating two parallel poll
        // chains.
        handler.removeCallbacks(poll); handler.post(poll); showPolicy()
    }
    fun stop() { active = false; handler.removeCallbacks(poll) }
    /**
     * The destroyed flag makes any fetch result posted after this point be ignored.
     */
    fun destroy() { destroyed = true; stop(); dialog?.dismiss(); handler.removeCallbacksAndMessages(null); worker.shutdownNow() }

    fun refresh() {
        // busy allows at most one fetch in flight; it is cleared in the main-thread callback, not
        // on the worker.
        if (busy || destroyed) return
        busy = true
        worker.execute {
            val loaded = runCatching {
                val connection = (URL(ApiConfig.base() + "/app_config.php").openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                try {
                    connection.connectTimeout = 6_000; connection.readTimeout = 6_000
                    connection.setRequestProperty("Accept", "application/json")
                    // The crypto helper is prepared before responseCode sends the request, and its
                    // read is given a 64 * 1024 limit.
                    val crypto = ApiResponseCrypto.prepare(connection)
                    val code = connection.responseCode
                    check(code == 200)
                    val data = JSONObject(crypto.read(connection, code, 64 * 1024))
                    // Any failure (non-200, success false, bad JSON, network error) becomes null
                    // through getOrNull, so the previous values stay.
                    check(data.optBoolean("success"))
                    data.getJSONObject("config")
                } finally { connection.disconnect() }
            }.getOrNull()
            handler.post {
                busy = false
                if (destroyed) return@post
                loaded?.let {
                    // Changes are detected by comparing string forms, so refetching an identical
                    // config calls neither branch below.
                    val previous = values.toString(); values = it; prefs.edit().putString("config", it.toString()).apply()
                    // Closing a stale update dialog lets showPolicy below re-evaluate; for
                    // example, a lowered minimum code no longer blocks.
                    if (updateDialog && previous != it.toString()) { dialog?.dismiss(); dialog = null; updateDialog = false }
                    if (active && previous != it.toString()) changed()
                }
                if (active) showPolicy()
            }
        }
    }

    fun open(url: String) {
        val uri = runCatching { url.toUri() }.getOrNull() ?: return
        // Only https links with a host are opened; anything else is silently ignored.
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    fun showPolicy() {
        if (!active || activity.isFinishing || dialog?.isShowing == true) return
        @Suppress("DEPRECATION")
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        // For example, installed code 41 with update_min_code 42 shows a non-dismissible update
        // dialog, and returning here stops a notice from stacking on it.
        if (values.optBoolean("update_enabled") && current < values.optInt("update_min_code", 1)) {
            updateDialog = true
            dialog = AppNoticeDialog.show(
                activity, "update", values.optString("update_title", "Update CymeRa"),
                values.optString("update_message"), false, "Download APK",
                { open(values.optString("update_url")) }
            )
            return
        }
        updateDialog = false
        // "once" is remembered across launches through the notice:<id> preference, and "session"
        // only in memory; any other value shows again whenever no dialog is open.
        val id = values.optString("notice_id"); val freq = values.optString("notice_frequency", "once")
        if (!values.optBoolean("notice_enabled")) return
        if (id.isBlank()) return
        if (freq == "once" && prefs.getBoolean("notice:$id", false)) return
        if (freq == "session" && id in sessionSeen) return
        dialog = AppNoticeDialog.show(
            activity, "notice", values.optString("notice_title"), values.optString("notice_message"),
            values.optBoolean("notice_dismissible", true), values.optString("notice_button", "OK"),
            { d -> open(values.optString("notice_url")); d.dismiss() },
            showNoticeLink = values.optString("notice_url").isNotBlank()
        )
        sessionSeen += id
        prefs.edit().putBoolean("notice:$id", true).apply()
    }

    private fun velaIntent(data: String): Intent {
        val configuredLink = values.optString("vela_deeplink").trim()
        val configuredPackage = values.optString("vela_package").trim()
            .takeIf { it.matches(VELA_PACKAGE) }
        val requestedLink = configuredLink.takeIf {
            val scheme = VELA_LINK.matchEntire(it)?.groupValues?.get(1)
            scheme != null && scheme !in FORBIDDEN_VELA_SCHEMES &&
                (it == DEFAULT_VELA_LINK || configuredPackage != null)
        } ?: DEFAULT_VELA_LINK
        return Intent(Intent.ACTION_VIEW, requestedLink.toUri().buildUpon()
            .appendQueryParameter("data", data).build()).apply {
            configuredPackage?.let { setPackage(it) }
        }
    }

    private fun finishVelaInstall() {
        // dialog is cleared before dismissing, so the dismiss listener's identity check finds
        // nothing to reset.
        val installDialog = dialog
        dialog = null
        retryVela = null
        awaitingInstall = false
        installDialog?.dismiss()
    }

    fun openVela(data: String) {
        // Returns false when startActivity throws, for example when no app handles the link.
        fun launch(): Boolean = runCatching { activity.startActivity(velaIntent(data)) }.isSuccess
        if (launch()) return
        if (!values.optBoolean("vela_enabled")) {
            Toast.makeText(activity, "Could not open Vela Player. Check that it supports this link.", Toast.LENGTH_SHORT).show()
            return
        }
        // Keeping launch lets start retry it after the user comes back from the store.
        dialog?.dismiss(); retryVela = ::launch
        val installDialog = AppNoticeDialog.show(
            activity, "vela", values.optString("vela_title", "Vela Player required"),
            values.optString("vela_message"), true, "Install Vela Player",
            {
                val store = values.optString("vela_store_url")
                awaitingInstall = true
                if (store.startsWith("https://play.google.com/store/apps/details?id=")) {
                    val id = store.toUri().getQueryParameter("id")
                    val launched = runCatching {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$id".toUri()))
                        true
                    }.getOrDefault(false)
                    if (!launched) open(store)
                } else open(store)
            },
            "Check installation",
            {
                if (launch()) finishVelaInstall()
                else Toast.makeText(activity, "Vela Player is unavailable for this link.", Toast.LENGTH_SHORT).show()
            }
        )
        // The identity check stops a dismissed older dialog from clearing state that belongs to a
        // newer one.
        installDialog.setOnDismissListener {
            if (dialog === installDialog) { dialog = null; retryVela = null; awaitingInstall = false }
        }
        dialog = installDialog
    }

    private companion object {
        const val DEFAULT_VELA_LINK = "velaplayer://app"
        /**
         * A package needs at least two dot-separated segments, each starting with a letter.
         */
        val VELA_PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(?:[.][A-Za-z][A-Za-z0-9_]*)+")
        /**
         * Group 1 captures a lowercase scheme of up to 32 characters; matchEntire rejects queries,
         * fragments and other characters.
         */
        val VELA_LINK = Regex(
            "([a-z][a-z0-9+.-]{0,31})://[A-Za-z0-9][A-Za-z0-9._-]*(?:/[A-Za-z0-9._~-]*)*"
        )
        // Schemes that a remotely configured Vela deeplink may not use.
        val FORBIDDEN_VELA_SCHEMES = setOf(
            "http", "https", "file", "content", "android.resource", "intent",
            "javascript", "data", "market", "mailto", "tel", "sms",
        )
    }
}
