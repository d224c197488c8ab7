package com.cymera.app

import com.cymera.stubs.StandInServer
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val phone = Phone.rule()

    @Test fun baseAddressComesFromTheAddressFile() {
        ApiConfig.initialize(Phone.context)
        // The first read of base() runs on a worker thread, and get() blocks until it is done and
        // rethrows anything it threw.
        val base = Executors.newSingleThreadExecutor().submit<String> { ApiConfig.base() }.get()
        assertEquals("https://api-host.example/v2/api", base)
        // The main thread reads what the background refresh cached.
        assertEquals(base, ApiConfig.base())
        // origin keeps only the scheme and host, plus a trailing slash, and drops the path.
        assertEquals("https://api-host.example/", ApiConfig.origin())
    }

    @Test fun normalizeAcceptsOnlyPlainHttpsAddresses() {
        // Surrounding whitespace, a leading byte order mark and the final slash are all stripped,
        // so this input comes back as the bare https address.
        assertEquals("https://api.example/api", ApiConfig.normalize(" \uFEFFhttps://api.example/api/\n"))
        // Each input must normalize to null: null, a non-https scheme, user info, a query, a
        // fragment, a space in the path, an empty host, or text that is not an address. The input
        // is passed as the assertion message, so a failure names it.
        listOf(
            null, "http://api.example/api", "https://user@api.example/api", "https://api.example/api?x=1",
            "https://api.example/api#top", "https://api.example/a pi", "https:///api", "not a url",
        ).forEach { assertNull(it, ApiConfig.normalize(it)) }
    }

    /** A connection that answers with a given body, as the network would. */
    private class Answer(var type: String, var body: String = "") : HttpURLConnection(URL("https://api-host.example/api/x")) {
        /**
         * A fresh stream is built on each call, so the success path and the error path both see
         * the whole current body.
         */
        override fun getInputStream() = ByteArrayInputStream(body.toByteArray())
        override fun getErrorStream() = getInputStream()
        override fun getContentType() = type
        /**
         * The connect and disconnect overrides do nothing, so no socket is ever opened and the URL
         * only gives the connection an identity.
         */
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    /**
     * prepare must run before the header is read, because the key the server seals with is taken
     * from the request property that prepare sets. The "v1." prefix is removed before the key goes
     * to the server. change lets a test alter the envelope JSON before it becomes the body.
     */
    private fun sealed(status: Int, body: String, change: (JSONObject) -> Unit = {}): Pair<Answer, ApiResponseCrypto> {
        val answer = Answer("application/vnd.cymera.encrypted+json; charset=utf-8")
        val crypto = ApiResponseCrypto.prepare(answer)
        val key = answer.getRequestProperty("X-Kofu-Response-Key").removePrefix("v1.")
        answer.body = JSONObject(StandInServer.envelope(key, status, body)).also(change).toString()
        return answer to crypto
    }

    @Test fun encryptedAnswersAndTheirErrors() {
        // The same status on both sides gives back the plaintext body exactly.
        sealed(200, """{"success":true}""").let { (answer, crypto) -> assertEquals("""{"success":true}""", crypto.read(answer, 200)) }
        // The status is bound to the answer: one sealed for 200 fails under 404.
        sealed(200, "{}").let { (answer, crypto) -> assertThrows(AEADBadTagException::class.java) { crypto.read(answer, 404) } }
        // Adding one to the first byte of the decoded tag and re-encoding it leaves the envelope
        // well formed, but authentication must now fail.
        val flipped = sealed(200, "{}") { envelope ->
            val tag = Base64.getDecoder().decode(envelope.getString("tag")).also { it[0] = (it[0] + 1).toByte() }
            envelope.put("tag", Base64.getEncoder().encodeToString(tag))
        }
        assertThrows(AEADBadTagException::class.java) { flipped.second.read(flipped.first, 200) }
        // The content type is switched after sealing, so the body is still a valid envelope. read
        // refuses it only because of the header.
        val plain = sealed(200, "{}").also { it.first.type = "application/json" }
        assertEquals("Expected encrypted API response",
            assertThrows(IllegalStateException::class.java) { plain.second.read(plain.first, 200) }.message)
        // A 5000-character body read with 3000 as the third argument must raise an error.
        val big = sealed(200, "x".repeat(5000))
        assertThrows(IllegalStateException::class.java) { big.second.read(big.first, 200, 3000) }
    }

    @Test fun serverRefusesARequestWithoutResponseKey() {
        val connection = URL("https://api-host.example/api/app_config.php").openConnection() as HttpURLConnection
        assertEquals(400, connection.responseCode)
    }

    @Test fun heartbeatWhileTheAppIsStarted() {
        // Only starting the activity is needed. UUID.fromString throws unless installation_id is a
        // well-formed UUID.
        Phone.start()
        Phone.waitFor("heartbeat") { StandInServer.heartbeats.isNotEmpty() }
        val beat = StandInServer.heartbeats.first()
        UUID.fromString(beat.getString("installation_id"))
        assertEquals("en", beat.getString("language"))
        assertEquals("profile", beat.getString("screen"))
        // Sends are throttled: a minute later the next one goes out.
        Phone.advance(60_000)
        Phone.waitFor("second heartbeat") { StandInServer.heartbeats.size == 2 }
        // Both beats carry the same installation id, so it persists between sends.
        assertEquals(beat.getString("installation_id"), StandInServer.heartbeats[1].getString("installation_id"))
    }

    @Test fun playerScreenRefreshesMembership() {
        val api = Phone.signIn()
        // The stored "telegram" entry is removed first, so a non-null api.telegram() in the wait
        // reflects work done after this point.
        Phone.context.getSharedPreferences("kofu_account", 0).edit().remove("telegram").commit()
        val owner = Any()
        // The stop is registered before the start, so the heartbeat owned by this token ends after
        // the test even if an assertion fails.
        Phone.later { AppHeartbeat.stop(owner) }
        // The lambda supplies the screen name reported in each beat, and "player" is looked for
        // below.
        AppHeartbeat.start(Phone.context, owner) { "player" }
        Phone.waitFor("membership refresh") { api.telegram() != null }
        assertTrue(StandInServer.heartbeats.any { it.getString("screen") == "player" })
    }
}
