/*
 * Talks to the account endpoint of the API. execute posts an action with its fields, signed in
 * with the stored session token, and reads the encrypted answer. What an answer carries (session
 * token, user, Telegram state) is kept in private preferences, so a session survives a restart; a
 * 401 or a logout forgets it. A Patreon sign-in started in the browser stays pending in the same
 * preferences until a poll finishes it.
 */
package com.cymera.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import org.json.JSONObject

class AccountException(val status: Int, message: String) : Exception(message)

class AccountApi(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("kofu_account", Context.MODE_PRIVATE)

    fun hasSession(): Boolean = chatToken() != null

    fun chatToken(): String? = prefs.getString("token", null)

    fun user(): JSONObject? = stored("user")

    fun telegram(): JSONObject? = stored("telegram")

    fun hasPatreonPending(): Boolean = prefs.getString("patreon_state", null) != null

    fun beginPatreon(): JSONObject = execute("patreon_begin").also {
        prefs.edit().putString("patreon_state", it.getString("state")).apply()
    }

    fun pollPatreon(): JSONObject {
        val state = prefs.getString("patreon_state", null) ?: return JSONObject().put("pending", false)
        return try {
            execute("patreon_poll", JSONObject().put("state", state)).also {
                if (!it.optBoolean("pending")) prefs.edit().remove("patreon_state").apply()
            }
        } catch (e: AccountException) {
            // A refused or expired sign-in can't finish any more, so it stops being pending.
            if (e.status in setOf(401, 409, 422)) prefs.edit().remove("patreon_state").apply()
            throw e
        }
    }

    fun execute(action: String, data: JSONObject = JSONObject()): JSONObject {
        val body = JSONObject(data.toString()).put("action", action).toString().toByteArray(Charsets.UTF_8)
        val token = chatToken()
        val connection = URL("${ApiConfig.base()}/app_account.php").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        val answer = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            val crypto = ApiResponseCrypto.prepare(connection)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            val json = runCatching { JSONObject(crypto.read(connection, status, 256 * 1024)) }
                .getOrElse { if (status in 200..299) throw it else JSONObject() }
            if (status == 401) forget()
            if (status !in 200..299 || !json.optBoolean("success")) {
                throw AccountException(status, json.optString("message").ifBlank { "Unable to complete your request." })
            }
            json
        } finally {
            connection.disconnect()
        }
        val edit = prefs.edit()
        answer.optString("token").takeIf { it.isNotBlank() }?.let { edit.putString("token", it) }
        answer.optJSONObject("user")?.let { edit.putString("user", it.toString()) }
        answer.optJSONObject("telegram")?.let { edit.putString("telegram", it.toString()) }
        edit.apply()
        if (action == "logout") forget()
        return answer
    }

    private fun forget() {
        prefs.edit().remove("token").remove("user").remove("telegram").apply()
    }

    private fun stored(key: String): JSONObject? =
        prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
}
