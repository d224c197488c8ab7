/*
 * Sends a periodic analytics heartbeat while at least one owner is registered, reporting an
 * installation id, the app language and the screen name from the most recently started owner. A
 * main-thread tick repeats every minute, uploads are throttled to one per 15 seconds, and they run
 * one at a time on a single background thread guarded by a busy flag. Each attempt ends with a
 * possible account status request.
 */
package com.cymera.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object AppHeartbeat {
    private val handler = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val owners = linkedMapOf<Any, () -> String?>()
    private val busy = AtomicBoolean(false)
    private var app: Context? = null
    private var installationId: String? = null
    /**
     * At elapsed time 0 the gap is 60000, above the 15000 threshold, so the first send is never
     * throttled.
     */
    private var lastAttempt = -60_000L
    private var lastMembershipAttempt = -300_000L
    private val tick = object : Runnable {
        override fun run() {
            if (owners.isEmpty()) return
            send()
            handler.postDelayed(this, 60_000L)
        }
    }

    fun start(context: Context, owner: Any, screen: () -> String?) {
        app = context.applicationContext
        // Removing before reinserting moves the owner to the end of the linked map, so its screen
        // lambda is the one send reads.
        owners.remove(owner)
        owners[owner] = screen
        // Dropping any pending tick before posting keeps a single repeating chain and sends at
        // once.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop(owner: Any) {
        owners.remove(owner)
        if (owners.isEmpty()) handler.removeCallbacks(tick)
    }

    private fun send() {
        val context = app ?: return
        // A null screen skips this attempt, but the tick still reschedules.
        val active = owners.values.lastOrNull()?.invoke() ?: return
        val now = SystemClock.elapsedRealtime()
        // Attempts at 10s and 20s differ by 10000, so the second is skipped; the flag allows one
        // upload in flight.
        if (now - lastAttempt < 15_000L || !busy.compareAndSet(false, true)) return
        lastAttempt = now
        val language = AppLanguage.code(context)
        io.execute {
            try {
                val id = installationId ?: run {
                    val file = File(context.noBackupFilesDir, "analytics-installation-id")
                    val previous = file.takeIf(File::isFile)?.readText()?.trim().orEmpty()
                    // A missing or unparsable stored value becomes a random UUID, and any change
                    // is written back.
                    previous.runCatching { UUID.fromString(this).toString() }.getOrElse { UUID.randomUUID().toString() }.also {
                        if (it != previous) file.writeText(it)
                    }
                }.also { installationId = it }
                val body = JSONObject()
                    .put("installation_id", id)
                    .put("language", language)
                    .put("screen", active)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val connection = URL("${ApiConfig.base()}/heartbeat.php")
                    .openConnection(Proxy.NO_PROXY) as HttpURLConnection
                try {
                    connection.apply {
                        requestMethod = "POST"
                        connectTimeout = 5_000
                        readTimeout = 5_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setFixedLengthStreamingMode(body.size)
                    }
                    val encrypted = ApiResponseCrypto.prepare(connection)
                    connection.outputStream.use { it.write(body) }
                    val status = connection.responseCode
                    // A 204 response has no body to read.
                    if (status != HttpURLConnection.HTTP_NO_CONTENT) encrypted.read(connection, status, 2_048)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
            } finally {
                // Runs whether or not the upload failed, before busy is cleared.
                refreshMembership(context, active)
                busy.set(false)
            }
        }
    }

    private fun refreshMembership(context: Context, screen: String) {
        val now = SystemClock.elapsedRealtime()
        // Throttled to one request per 5 minutes; failures are swallowed by runCatching.
        if (screen !in setOf("player", "pip") || now - lastMembershipAttempt < 300_000L) return
        lastMembershipAttempt = now
        runCatching {
            val api = AccountApi(context)
            if (api.hasSession()) api.execute("telegram_status")
        }
    }
}
