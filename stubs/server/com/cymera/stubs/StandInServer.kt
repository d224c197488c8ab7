/*
 * Stand-in for the servers the app talks to, which can't be had here: the app's backend (address
 * file, app config, heartbeat, accounts, Telegram membership with a stand-in for the bot's /start,
 * policy page, ad config, banner image), its match chat WebSocket, and the ad network's SDK config.
 * One HTTPS server on 127.0.0.1:443; the app's host names reach it through the hosts file and
 * trust store beside this folder, given to the JVM by settings. API answers are encrypted the way
 * ApiResponseCrypto reads them. State lives in memory, seeded from the files in stubs/data, and
 * reset() seeds it again.
 */
package com.cymera.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private val data = File(System.getProperty("stubs.dir", "stubs"), "data")
    private val server = MockWebServer()
    private var running = false

    /** The app config, ad config and SDK configs as the data files give them; tests may change them. */
    lateinit var appConfig: JSONObject
    lateinit var adConfig: JSONObject
    private lateinit var sdkConfig: JSONObject
    private lateinit var accountsFile: JSONObject
    private val accounts = mutableListOf<JSONObject>()
    private val sessions = mutableMapOf<String, Int>()
    private val linkCodes = mutableMapOf<String, Int>()
    private val rooms = mutableMapOf<Long, Room>()
    /** While false the chat refuses connections, as a chat server that is down would. */
    @Volatile var chatOnline = true
    /** How many chat connections were asked for. */
    @Volatile var chatAttempts = 0
    /** The heartbeats received, newest last. */
    val heartbeats = CopyOnWriteArrayList<JSONObject>()

    private class Room(val closed: Boolean, val messages: MutableList<JSONObject>) {
        val members = mutableMapOf<WebSocket, Int>()
    }

    private val lastMessage = mutableMapOf<Int, Long>()

    @Synchronized
    fun start() {
        reset()
        if (running) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(data.parentFile, "server.p12").inputStream().use { load(it, PASSWORD) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, SecureRandom()) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { route(request) }.getOrElse { plain(500, "text/plain", it.toString()) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        running = true
    }

    @Synchronized
    fun reset() {
        appConfig = json("app_config.json")
        adConfig = json("ads.json")
        sdkConfig = json("sdk_config.json")
        accountsFile = json("accounts.json")
        accounts.clear()
        accountsFile.getJSONArray("accounts").forEachObject { accounts += JSONObject(it.toString()).put("telegram", JSONObject().put("linked", false)) }
        sessions.clear()
        linkCodes.clear()
        lastMessage.clear()
        dropChatConnections()
        rooms.clear()
        JSONArray(File(data, "chat_rooms.json").readText()).forEachObject { room ->
            val messages = mutableListOf<JSONObject>()
            room.getJSONArray("messages").forEachObject { messages += it }
            rooms[room.getLong("match_id")] = Room(room.getBoolean("closed"), messages)
        }
        heartbeats.clear()
        chatOnline = true
        chatAttempts = 0
    }

    /** Ends every chat connection at once, as a server restart would. */
    @Synchronized
    fun dropChatConnections() {
        rooms.values.forEach { room -> room.members.keys.toList().forEach { it.close(1012, "restart") }; room.members.clear() }
    }

    /** The account the email names, as the server keeps it. */
    @Synchronized
    fun account(email: String): JSONObject? = accounts.firstOrNull { it.getString("email") == email }

    /** Forgets every session, as a server-side expiry would. */
    @Synchronized
    fun expireSessions() = sessions.clear()

    /**
     * Plays Telegram's bot: the user with this Telegram id and username sent /start with the
     * code, so the link waits for the app's confirmation.
     */
    @Synchronized
    fun telegramStart(code: String, telegramId: Long, username: String): Boolean {
        val account = accounts.firstOrNull { it.getInt("id") == linkCodes.remove(code) } ?: return false
        account.getJSONObject("telegram").put("pending_confirmation", true)
            .put("pending_id", telegramId).put("pending_username", username)
        return true
    }

    @Synchronized
    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return plain(400, "text/plain", "bad request")
        val name = url.pathSegments.lastOrNull { it.isNotEmpty() }
        return when (name) {
            "guide.txt" -> plain(200, "text/plain", File(data, "guide.txt").readText())
            "sdk_config" -> sdkConfig.optJSONObject(url.queryParameter("app_id").orEmpty())
                ?.let { plain(200, "application/json", JSONObject(it.toString()).put("success", true).toString()) }
                ?: plain(404, "application/json", """{"success":false,"message":"Unknown app id"}""")
            "banner.png" -> MockResponse().setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(File(data, "banner.png").readBytes()))
            "app_account_policy.php" -> plain(200, "text/html", POLICY)
            "telegram_bot" -> {
                // Reads text and from at the top level of the posted update, unlike Telegram's Bot
                // API, whose updates carry them inside a message object.
                val update = JSONObject(request.body.readUtf8())
                val code = update.optString("text").removePrefix("/start ").trim()
                val from = update.getJSONObject("from")
                val ok = telegramStart(code, from.getLong("id"), from.optString("username"))
                plain(if (ok) 200 else 404, "application/json", JSONObject().put("ok", ok).toString())
            }
            "ws" -> {
                chatAttempts++
                if (chatOnline) MockResponse().withWebSocketUpgrade(ChatSocket()) else plain(503, "text/plain", "chat is down")
            }
            else -> encrypted(request, name)
        }
    }

    private fun encrypted(request: RecordedRequest, name: String?): MockResponse {
        val key = request.getHeader("X-Kofu-Response-Key")?.takeIf { it.startsWith("v1.") }
            ?: return plain(400, "text/plain", "Missing response key")
        val (status, answer) = when (name) {
            "app_config.php" -> 200 to JSONObject().put("success", true).put("config", appConfig)
            "heartbeat.php" -> {
                heartbeats += JSONObject(request.body.readUtf8())
                return MockResponse().setResponseCode(204)
            }
            "app_ad_config.php" -> 200 to adAnswer(request)
            "app_account.php" -> account(request)
            else -> 404 to JSONObject().put("success", false).put("message", "Not found")
        }
        return seal(key.removePrefix("v1."), status, answer.toString())
    }

    private fun adAnswer(request: RecordedRequest): JSONObject {
        val premium = bearer(request)?.optBoolean("premium") == true
        return JSONObject(adConfig.toString()).put("success", true).put("premium", premium)
    }

    private fun bearer(request: RecordedRequest): JSONObject? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return null
        return sessions[token]?.let { id -> accounts.first { it.getInt("id") == id } }
    }

    private fun account(request: RecordedRequest): Pair<Int, JSONObject> {
        val input = JSONObject(request.body.readUtf8())
        val action = input.optString("action")
        fun fail(status: Int, message: String) = status to JSONObject().put("success", false).put("message", message)
        fun ok(user: JSONObject? = null) = 200 to JSONObject().put("success", true).apply {
            if (user != null) put("user", public(user)).put("telegram", user.getJSONObject("telegram"))
        }
        when (action) {
            "google_begin" -> return ok().also { it.second.put("client_id", accountsFile.getString("google_client_id")) }
            "google_login" -> {
                val claims = runCatching {
                    JSONObject(String(Base64.getUrlDecoder().decode(input.getString("id_token").split('.')[1])))
                }.getOrNull() ?: return fail(422, "Invalid Google sign-in.")
                val email = claims.optString("email")
                if (claims.optString("aud") != accountsFile.getString("google_client_id") || email.isBlank()) {
                    return fail(401, "Google sign-in was not issued for this app.")
                }
                val user = account(email) ?: JSONObject().put("id", accounts.maxOf { it.getInt("id") } + 1)
                    .put("name", claims.optString("name", email.substringBefore('@'))).put("email", email)
                    .put("premium", false).put("telegram", JSONObject().put("linked", false))
                    .also { accounts += it }
                val token = UUID.randomUUID().toString()
                sessions[token] = user.getInt("id")
                return ok(user).also { it.second.put("token", token) }
            }
        }
        val user = bearer(request) ?: return fail(401, "Your session has expired. Please sign in again.")
        val telegram = user.getJSONObject("telegram")
        when (action) {
            "me" -> {}
            "logout" -> {
                sessions.remove(request.getHeader("Authorization")!!.removePrefix("Bearer "))
                return ok()
            }
            "profile" -> {
                val name = input.optString("name").trim()
                if (name.isEmpty() || name.length > 60) return fail(422, "Enter a name of 1 to 60 characters.")
                user.put("name", name)
                userUpdated(user)
            }
            "change_password" -> {
                if (input.optString("current_password") != user.optString("password")) {
                    return fail(403, "Current password is incorrect.")
                }
                val next = input.optString("new_password")
                if (next.length < 8 || next.toByteArray().size > 72) return fail(422, "Use at least 8 characters (maximum 72 bytes).")
                user.put("password", next)
            }
            "telegram_status" -> if (input.optBoolean("refresh")) checkMembership(telegram)
            "telegram_link" -> {
                val code = UUID.randomUUID().toString().replace("-", "").take(16)
                linkCodes[code] = user.getInt("id")
                return ok(user).also { it.second.put("link_url", "https://t.me/SampleLinkHelper?start=$code") }
            }
            "telegram_confirm" -> {
                if (!telegram.optBoolean("pending_confirmation")) return fail(409, "No Telegram account is waiting for confirmation.")
                user.put("telegram", JSONObject().put("linked", true)
                    .put("telegram_id", telegram.getLong("pending_id"))
                    .put("username", telegram.optString("pending_username")))
                checkMembership(user.getJSONObject("telegram"))
            }
            "telegram_unlink" -> user.put("telegram", JSONObject().put("linked", false))
            else -> return fail(400, "Unknown action.")
        }
        return ok(user)
    }

    private fun checkMembership(telegram: JSONObject) {
        if (!telegram.optBoolean("linked")) return
        val members = accountsFile.getJSONArray("telegram_members")
        val member = (0 until members.length()).any { members.getLong(it) == telegram.optLong("telegram_id") }
        telegram.put("member", member).put("verification_error", false)
            .put("checked_at", System.currentTimeMillis() / 1000)
            .put("channel_url", accountsFile.getString("channel_url"))
    }

    private fun public(user: JSONObject) = JSONObject()
        .put("id", user.getInt("id")).put("name", user.getString("name"))
        .put("email", user.getString("email")).put("premium", user.optBoolean("premium"))

    private fun seal(clientKey: String, status: Int, body: String) =
        plain(status, "application/vnd.cymera.encrypted+json", envelope(clientKey, status, body))

    /** The server side of ApiResponseCrypto: ECDH P-256, HKDF-SHA256, AES-256-GCM bound to the status. */
    fun envelope(clientKey: String, status: Int, body: String): String {
        val client = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clientKey)))
        val ephemeral = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1")); generateKeyPair()
        }
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(ephemeral.private); doPhase(client, true); generateSecret()
        }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(iv, "HmacSHA256")); doFinal(secret) }
        val key = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(prk, "HmacSHA256"))
            doFinal("cymera-api-response-key-v1".toByteArray(Charsets.US_ASCII) + byteArrayOf(1))
        }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD("cymera-api-response-v1:$status".toByteArray(Charsets.US_ASCII))
            doFinal(body.toByteArray(Charsets.UTF_8))
        }
        val encoder = Base64.getEncoder()
        val envelope = JSONObject().put("v", 1).put("iv", encoder.encodeToString(iv))
            .put("tag", encoder.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            .put("epk", encoder.encodeToString(ephemeral.public.encoded))
            .put("ct", encoder.encodeToString(sealed.copyOfRange(0, sealed.size - 16)))
        return envelope.toString()
    }

    /** The match chat: join, history, presence, messages with the 2-second rule, pings. */
    private class ChatSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send("""{"type":"ping"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StandInServer) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            when (frame?.optString("type")) {
                "pong" -> {}
                "join" -> join(webSocket, frame)
                "message" -> message(webSocket, frame)
                else -> error(webSocket, "invalid", "Invalid chat frame.")
            }
        }

        private fun join(socket: WebSocket, frame: JSONObject) {
            val room = rooms[frame.optLong("match_id")] ?: return error(socket, "not_found", "This match has no chat.")
            if (room.closed) {
                socket.send("""{"type":"closed"}""")
                return
            }
            val token = frame.optString("token").takeIf { !frame.isNull("token") && it.isNotEmpty() }
            val userId = token?.let { sessions[it] ?: return error(socket, "auth", "Sign in again to join the chat.") } ?: 0
            room.members[socket] = userId
            val history = JSONArray()
            room.messages.takeLast(50).forEach { history.put(it) }
            socket.send(JSONObject().put("type", "joined").put("user_id", userId).put("can_send", userId != 0)
                .put("messages", history).toString())
            presence(room)
        }

        private fun message(socket: WebSocket, frame: JSONObject) {
            val room = rooms.values.firstOrNull { socket in it.members } ?: return error(socket, "invalid", "Join the chat first.")
            val userId = room.members.getValue(socket)
            if (userId == 0) return error(socket, "read_only", "Sign in from Profile to send messages.")
            val text = frame.optString("text").trim()
            if (text.isEmpty() || text.length > 300) return error(socket, "length", "Messages are 1 to 300 characters.")
            val now = System.currentTimeMillis()
            if (now - (lastMessage[userId] ?: 0L) < 2_000L) return error(socket, "rate_limited", "Please wait 2 seconds between messages.")
            lastMessage[userId] = now
            val user = accounts.first { it.getInt("id") == userId }
            val message = JSONObject().put("user_id", userId).put("name", user.getString("name"))
                .put("premium", user.optBoolean("premium")).put("text", text).put("time", now / 1000)
            room.messages += message
            room.members.keys.forEach { it.send(JSONObject().put("type", "message").put("message", message).toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = leave(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = leave(webSocket)

        private fun leave(socket: WebSocket) = synchronized(StandInServer) {
            rooms.values.filter { it.members.remove(socket) != null }.forEach(::presence)
        }

        private fun presence(room: Room) {
            val frame = JSONObject().put("type", "presence").put("online", room.members.size).toString()
            room.members.keys.forEach { it.send(frame) }
        }

        private fun error(socket: WebSocket, code: String, message: String) {
            socket.send(JSONObject().put("type", "error").put("code", code).put("message", message).toString())
        }
    }

    /** A member's rename or premium change reaches the rooms they are in. */
    private fun userUpdated(user: JSONObject) {
        val frame = JSONObject().put("type", "user_updated").put("user_id", user.getInt("id"))
            .put("name", user.getString("name")).put("premium", user.optBoolean("premium")).toString()
        rooms.values.filter { user.getInt("id") in it.members.values }.forEach { room -> room.members.keys.forEach { it.send(frame) } }
    }

    private fun plain(status: Int, type: String, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "$type; charset=utf-8").setBody(body)

    private fun json(name: String) = JSONObject(File(data, name).readText())

    private inline fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
        for (index in 0 until length()) action(getJSONObject(index))
    }

    private val PASSWORD = "changeit".toCharArray()

    private const val POLICY = """<!doctype html><html><head><meta charset="utf-8"><title>Terms &amp; Privacy Policy</title></head>
<body><h1 id="terms">Terms of use</h1><p>CymeRa shows match information for personal use.</p>
<h1 id="privacy">Privacy</h1><p>Your account keeps your name, email and Telegram link; sign out or unlink at any time.</p></body></html>"""
}
