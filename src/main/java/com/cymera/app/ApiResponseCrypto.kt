/*
 * Decrypts API responses that the server encrypts to a key made for one request. prepare must run
 * before the request is sent: it generates an ephemeral P-256 key pair, advertises the public key
 * in a request header and returns the instance that later reads the response. read decompresses
 * the body, checks the content type and the JSON envelope, and derives an AES key by ECDH with the
 * server's ephemeral key followed by HKDF. It then decrypts with AES-GCM bound to the HTTP status.
 */
package com.cymera.app

import android.util.Base64
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal class ApiResponseCrypto private constructor(private val keys: KeyPair) {
    fun read(connection: HttpURLConnection, status: Int, maxBytes: Int? = null): String {
        // Error statuses are read from errorStream, so encrypted error bodies are decrypted the
        // same way; a null stream ends in "Empty API response".
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use {
            val decoded = when (connection.contentEncoding?.lowercase(Locale.ROOT)) {
                "gzip" -> GZIPInputStream(it)
                "deflate" -> InflaterInputStream(it)
                else -> it
            }
            decoded.use { stream -> readWire(stream, maxBytes) }
        } ?: error("Empty API response")
        val type = connection.contentType?.substringBefore(';')?.trim()
        // An unencrypted response is rejected rather than passed through.
        check(ENCRYPTED_TYPE.equals(type, ignoreCase = true)) { "Expected encrypted API response" }
        val envelope = JSONObject(String(body, Charsets.UTF_8))
        check(envelope.getInt("v") == 1) { "Unsupported API response encryption" }
        val iv = envelope.bytes("iv")
        val tag = envelope.bytes("tag")
        val ephemeral = envelope.bytes("epk")
        // The 12-byte IV and 16-byte tag match the GCM parameters used below, and the size range
        // bounds the key blob before it is parsed.
        check(iv.size == 12 && tag.size == 16 && ephemeral.size in 1..192) {
            "Invalid encrypted API response"
        }
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(ephemeral))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(keys.private)
            doPhase(publicKey, true)
            generateSecret()
        }
        // ECDH on P-256 yields the 32-byte x coordinate of the shared point.
        check(secret.size == 32) { "Invalid API response key agreement" }
        // HKDF-SHA256 with the IV as salt: extract, then a single expand block.
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(iv, "HmacSHA256"))
            doFinal(secret)
        }
        // A single expand block, info followed by counter byte 1, gives 32 bytes, exactly an
        // AES-256 key.
        val key = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(prk, "HmacSHA256"))
            doFinal(KEY_INFO.toByteArray(Charsets.US_ASCII) + byteArrayOf(1))
        }
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The status is authenticated as additional data, so a body encrypted for status 200
            // fails the tag check if delivered under 404.
            updateAAD(
                "cymera-api-response-v1:$status".toByteArray(Charsets.US_ASCII)
            )
            // Ciphertext and tag are joined because the Java GCM cipher expects the tag at the end
            // of its input.
            doFinal(envelope.bytes("ct") + tag)
        }.also { plain ->
            if (maxBytes != null) check(plain.size <= maxBytes) { "API response is too large" }
        }.toString(Charsets.UTF_8)
    }

    private fun JSONObject.bytes(name: String) = Base64.decode(getString(name), Base64.DEFAULT)

    // Limits the encrypted body to the Base64 size of maxBytes plus room for the envelope.
    private fun readWire(stream: InputStream, maxBytes: Int?): ByteArray {
        if (maxBytes == null) return stream.readBytes()
        // For maxBytes 3000 this is (3002 / 3) * 4 + 512 = 1000 * 4 + 512 = 4512 bytes, counted
        // after decompression because the stream is already decoded.
        val maxWire = ((maxBytes + 2) / 3) * 4 + 512
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return output.toByteArray()
            // Checked before writing, so the buffer never grows past maxWire.
            check(output.size() + read <= maxWire) { "Encrypted API response is too large" }
            output.write(buffer, 0, read)
        }
    }

    companion object {
        private const val ENCRYPTED_TYPE = "application/vnd.cymera.encrypted+json"
        private const val KEY_INFO = "cymera-api-response-key-v1"

        fun prepare(connection: HttpURLConnection): ApiResponseCrypto {
            // The response key is advertised only on HTTPS connections.
            check(connection.url.protocol == "https") { "Encrypted responses require HTTPS" }
            val keys = KeyPairGenerator.getInstance("EC").run {
                initialize(ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            // The header carries the X.509-encoded public key as unwrapped Base64 after a version
            // prefix, and must be set before the connection sends its request.
            connection.setRequestProperty(
                "X-Kofu-Response-Key",
                "v1." + Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
            )
            return ApiResponseCrypto(keys)
        }
    }
}
