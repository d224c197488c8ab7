/*
 * Robolectric tests for TikImageDataSource, which wraps a media3 DataSource and gives back MPEG-TS
 * bytes carried inside what is served as a PNG, and for the RbtvConfig and RbtvRegion rules. Each
 * stream test builds its input by hand in one TikSegmentFormat, reads it back through unwrap() and
 * compares it with the five packets in ts. The three layouts are packets after the PNG signature,
 * a gzip stream stored in RGB pixels behind a TIKTIKPX header, and base64 split across iTXt
 * chunks. Data that does not begin with the signature passes through untouched, and broken input
 * must end in an IOException.
 */
package com.cymera.app

import android.content.Context
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    /**
     * The eight-byte PNG file signature.
     */
    private val signature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    /** Five MPEG-TS packets, each starting with the sync byte. */
    private val ts = ByteArray(188 * 5) { if (it % 188 == 0) 0x47 else (it % 251).toByte() }

    /**
     * Reads in 100-byte slices, smaller than a 188-byte packet, until END_OF_INPUT; when open
     * reported a length, it must equal the bytes actually read.
     */
    private fun unwrap(bytes: ByteArray, format: TikSegmentFormat): ByteArray {
        val source = TikImageDataSource(ByteArrayDataSource(bytes), format)
        val length = source.open(DataSpec(Uri.parse("https://cdn.example/seg-1.png")))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(100)
        while (true) {
            val read = source.read(buffer, 0, buffer.size)
            if (read == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, read)
        }
        source.close()
        if (length != C.LENGTH_UNSET.toLong()) assertEquals(out.size().toLong(), length)
        return out.toByteArray()
    }

    /**
     * Builds one PNG chunk: the data length as a big-endian int, the type, the data, then a CRC-32
     * over type and data.
     */
    private fun chunk(type: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(data.size)
            val body = type.toByteArray() + data
            write(body)
            writeInt(CRC32().apply { update(body) }.value.toInt())
        }
        return out.toByteArray()
    }

    private fun itxt(keyword: String, text: String, compressed: Boolean): ByteArray {
        val payload = if (compressed) ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(text.toByteArray()) } }.toByteArray() else text.toByteArray()
        // iTXt data is the keyword, a zero separator, the compression flag, method 0, an empty
        // language tag and an empty translated keyword each ended by a zero, then the text,
        // zlib-compressed when the flag is 1.
        return chunk("iTXt", keyword.toByteArray() + byteArrayOf(0, if (compressed) 1 else 0, 0, 0, 0) + payload)
    }

    /**
     * A PNG of the signature, an IHDR of 13 zero bytes, the given chunks in order and an empty
     * IEND.
     */
    private fun png(vararg chunks: ByteArray) = chunks.fold(signature + chunk("IHDR", ByteArray(13))) { all, next -> all + next } + chunk("IEND", ByteArray(0))

    @Test fun otherDataPassesThrough() {
        val plain = "#EXTM3U not an image".toByteArray() + ts
        assertArrayEquals(plain, unwrap(plain, TikSegmentFormat.ITXT))
        assertArrayEquals(byteArrayOf(1, 2, 3), unwrap(byteArrayOf(1, 2, 3), TikSegmentFormat.TS_SYNC_188))
    }

    @Test fun packetsAfterTheSignature() {
        // The packets start 45 bytes in, after the 8-byte signature and 37 filler bytes.
        assertArrayEquals(ts, unwrap(signature + ByteArray(37) + ts, TikSegmentFormat.TS_SYNC_188))
        // Zeroing the sync byte of the fourth packet, at offset 564, must make the read fail.
        val broken = ts.copyOf().also { it[188 * 3] = 0 }
        assertThrows(IOException::class.java) { unwrap(signature + ByteArray(37) + broken, TikSegmentFormat.TS_SYNC_188) }
    }

    @Test fun gzippedPacketsInPixels() {
        val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(ts) } }.toByteArray()
        fun image(payload: ByteArray): ByteArray {
            // Five zero bytes, then the payload, padded with zeros to a multiple of three with at
            // least one spare byte: a 20-byte run becomes 21, and a 21-byte run becomes 24.
            val pixels = (ByteArray(5) + payload).copyOf(((payload.size + 5) / 3 + 1) * 3)
            val width = pixels.size / 3
            // A one-row RGB image with three payload bytes per pixel as red, green and blue; PNG
            // is lossless, so the bytes come back exactly.
            val picture = BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until width) {
                val (r, g, b) = (0..2).map { pixels[x * 3 + it].toInt() and 0xFF }
                picture.setRGB(x, 0, (r shl 16) or (g shl 8) or b)
            }
            return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        }
        // The marker, then the gzip length as four big-endian bytes of which only the low two are
        // filled, so this header holds sizes below 65536.
        val header = "TIKTIKPX".toByteArray() + byteArrayOf(0, 0, (gzip.size shr 8).toByte(), gzip.size.toByte())
        assertArrayEquals(ts, unwrap(image(header + gzip), TikSegmentFormat.TIKTIKPX))
        // Without the marker, a bad length is refused.
        assertThrows(IOException::class.java) { unwrap(image(ByteArray(12) + gzip), TikSegmentFormat.TIKTIKPX) }
    }

    @Test fun base64PartsInTextChunks() {
        val text = Base64.getEncoder().encodeToString(ts)
        val half = text.length / 2
        // Parts come back in index order whatever their order in the file; other keywords are ignored.
        val good = png(itxt("payload-1", text.substring(half), true), itxt("comment", "hi", false), itxt("payload-0", text.substring(0, half), false))
        assertArrayEquals(ts, unwrap(good, TikSegmentFormat.ITXT))
        val gap = png(itxt("payload-0", text.substring(0, half), false), itxt("payload-2", text.substring(half), false))
        assertEquals("Missing iTXt part", assertThrows(IOException::class.java) { unwrap(gap, TikSegmentFormat.ITXT) }.message)
        // The keywords payload-1 and payload-01 name the same part, so the index is compared as a
        // number, not as text.
        val twice = png(itxt("payload-1", text, false), itxt("payload-01", text, false))
        assertEquals("Duplicate iTXt payload", assertThrows(IOException::class.java) { unwrap(twice, TikSegmentFormat.ITXT) }.message)
        assertEquals("Missing iTXt payload", assertThrows(IOException::class.java) { unwrap(png(), TikSegmentFormat.ITXT) }.message)
    }

    @Test fun streamSourceConfigRules() {
        val detail = JSONObject("""{"rbtv_detail_url": "https://rb.example/detail/1", "rbtv_api": "https://rb.example/api",
            "rbtv_match_id": 88, "rbtv_sport_type": 1, "rbtv_ref": "https://rb.example/", "rbtv_play": "OUTSIDE",
            "rbtv_headers": {"User-Agent": "Kofu/1", "Bad Name": "x", "X-Split": "a\nb", "X-Empty": " "}}""")
        val config = RbtvConfig.from(detail)!!
        // Only User-Agent survives: a header name with a space, a value with a line break and a
        // blank value are all dropped.
        assertEquals(mapOf("User-Agent" to "Kofu/1"), config.headers)
        assertEquals("https://rb.example/", config.referer)
        assertTrue(config.playOutside)
        // A referer that is not a web URL only clears the referer, while a plain http detail URL,
        // a zero match id or a negative sport type reject the whole config.
        assertNull(RbtvConfig.from(JSONObject(detail.toString()).put("rbtv_ref", "ftp://rb.example/"))!!.referer)
        assertNull(RbtvConfig.from(JSONObject(detail.toString()).put("rbtv_detail_url", "http://rb.example/detail/1")))
        assertNull(RbtvConfig.from(JSONObject(detail.toString()).put("rbtv_match_id", 0)))
        assertNull(RbtvConfig.from(JSONObject(detail.toString()).put("rbtv_sport_type", -1)))
    }

    @Test fun regionFromNetworkThenSimThenLocale() {
        val context = RuntimeEnvironment.getApplication()
        val phone = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale("en", "AU"))
            phone.setNetworkCountryIso("br")
            phone.setSimCountryIso("de")
            // Network country comes first, upper-cased; an empty network value falls back to the
            // SIM, and the refused SIM value x1 falls back to the default locale's country; with
            // no country at all the answer is VN.
            assertEquals(RbtvRegion("BR", "SA"), RbtvRegion.detect(context))
            phone.setNetworkCountryIso("")
            assertEquals(RbtvRegion("DE", "EU"), RbtvRegion.detect(context))
            phone.setSimCountryIso("x1")
            assertEquals(RbtvRegion("AU", "OC"), RbtvRegion.detect(context))
            Locale.setDefault(Locale.ROOT)
            assertEquals(RbtvRegion("VN", "AS"), RbtvRegion.detect(context))
        } finally {
            // Restores the default locale so later tests do not run under AU or ROOT.
            Locale.setDefault(locale)
        }
    }
}
