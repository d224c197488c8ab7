/*
 * Wraps an upstream Media3 DataSource and, when a response begins with the PNG signature, reads it
 * whole and replaces it with MPEG-TS bytes extracted by the chosen TikSegmentFormat. open() first
 * reads an 8-byte prefix to test the signature. For non-PNG data the upstream stays open and
 * read() replays the prefix before delegating. For PNG data the image is fully buffered, decoded
 * into an in-memory array and the upstream closed, and read() then serves that array from a cursor
 * until end of input. All fields are per-open state reset by open() and close(), so an instance
 * handles one stream at a time.
 */
package com.cymera.app

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Media3 DataSource for TikTok segments wrapped in PNG images.
 *
 * Data that does not start with the PNG signature is passed through unchanged.
 * Otherwise the whole segment is read and unwrapped according to [format]:
 *   - TS_SYNC_188: MPEG-TS packets found after the PNG signature;
 *   - TIKTIKPX: a gzipped MPEG-TS payload stored in the image's RGB pixels;
 *   - ITXT: base64 MPEG-TS text in PNG iTXt chunks named payload-0, payload-1, ...
 */
class TikImageDataSource(
    private val upstream: DataSource,
    private val format: TikSegmentFormat,
) : DataSource {

    private var uri: Uri? = null
    /**
     * Non-null only after a PNG segment was decoded; read() uses this to choose between the
     * decoded array and the upstream.
     */
    private var decoded: ByteArray? = null
    private var position = 0
    /**
     * Up to 8 bytes read ahead to test for the PNG signature; prefixLength counts how many were
     * actually filled and prefixPosition how many read() has already replayed.
     */
    private val prefix = ByteArray(8)
    private var prefixLength = 0
    private var prefixPosition = 0

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    /**
     * Falls back to the upstream's URI when no open() has set one, including after close() clears
     * it.
     */
    override fun getUri(): Uri? = uri ?: upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        decoded = null
        position = 0
        prefixLength = 0
        prefixPosition = 0

        // The prefix loop keeps reading until 8 bytes or end of input; a 0 result leaves
        // prefixLength unchanged and retries.
        val sourceLength = upstream.open(dataSpec)
        while (prefixLength < prefix.size) {
            val read = upstream.read(prefix, prefixLength, prefix.size - prefixLength)
            if (read == C.RESULT_END_OF_INPUT) break
            if (read > 0) prefixLength += read
        }

        val pngSignature = byteArrayOf(
            0x89.toByte(),
            'P'.code.toByte(),
            'N'.code.toByte(),
            'G'.code.toByte(),
            0x0D,
            0x0A,
            0x1A,
            0x0A,
        )
        // A response shorter than 8 bytes or with other leading bytes keeps the upstream open and
        // returns its length unchanged, so read() must replay the prefix bytes consumed here.
        if (prefixLength < 8 || !prefix.contentEquals(pngSignature)) return sourceLength

        // The finally closes the upstream on success and failure alike, so for PNG data every
        // later read comes from decoded, and the returned length is the decoded size, not the
        // image size.
        return try {
            val output = ByteArrayOutputStream()
            output.write(prefix, 0, prefixLength)
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = upstream.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                if (read == 0) continue
                output.write(buffer, 0, read)
                // The check runs after each write, so the buffer can pass MAX_SEGMENT_SIZE by up
                // to one 32 KiB chunk before the IOException.
                if (output.size() > MAX_SEGMENT_SIZE) throw IOException("TikTok image segment is too large")
            }
            val image = output.toByteArray()
            decoded = when (format) {
                TikSegmentFormat.TS_SYNC_188 -> stripPngWrapper(image)
                TikSegmentFormat.TIKTIKPX -> decodeTikTikPx(image)
                TikSegmentFormat.ITXT -> decodeItxt(image)
            }
            decoded!!.size.toLong()
        } finally {
            upstream.close()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Zero-length requests return 0 before any state changes.
        if (length == 0) return 0
        // Only the passthrough path replays the prefix; when decoded is set, the prefix was
        // already part of the image that was decoded.
        if (decoded == null && prefixPosition < prefixLength) {
            val count = minOf(length, prefixLength - prefixPosition)
            System.arraycopy(prefix, prefixPosition, buffer, offset, count)
            prefixPosition += count
            return count
        }
        val bytes = decoded ?: return upstream.read(buffer, offset, length)
        // Example: with 500 decoded bytes and position 400, a 256-byte request copies 100 and the
        // next call returns end of input.
        if (position >= bytes.size) return C.RESULT_END_OF_INPUT
        val count = minOf(length, bytes.size - position)
        System.arraycopy(bytes, position, buffer, offset, count)
        position += count
        return count
    }

    /**
     * Resets all per-open state so a later open() or getUri() doesn't see the previous segment.
     */
    override fun close() {
        decoded = null
        position = 0
        prefixLength = 0
        prefixPosition = 0
        uri = null
        upstream.close()
    }

    /** Decodes PNG iTXt MPEG-TS chunks marked with "payload-N". */
    private fun decodeItxt(image: ByteArray): ByteArray {
        // Chunks start after the 8-byte signature; each is length(4), type(4), data(length),
        // CRC(4), so 12 bytes is the smallest chunk and nextOffset + 4 skips the CRC.
        var offset = 8
        // Sorted by payload index so joining the values yields parts in numeric order whatever
        // their order in the file.
        val encoded = sortedMapOf<Int, String>()
        // Bytes kept in encoded so far, held to the joined-text limit checked at IEND as chunks
        // arrive.
        var kept = 0

        while (offset <= image.size - 12) {
            val length = image.getInt(offset)
            // Long arithmetic keeps a huge declared length from overflowing past the bounds check.
            if (length < 0 || offset.toLong() + 12L + length > image.size) throw IOException("Truncated PNG")
            val dataOffset = offset + 8
            val nextOffset = dataOffset + length
            val type = String(image, offset + 4, 4, Charsets.US_ASCII)

            if (type == "iTXt") {
                // Parse the NUL-terminated keyword.
                var cursor = dataOffset
                while (cursor < nextOffset && image[cursor] != 0.toByte()) cursor++
                if (cursor >= nextOffset) throw IOException("Invalid iTXt header")
                val keyword = String(image, dataOffset, cursor - dataOffset, Charsets.UTF_8)
                // Other iTXt keywords are ignored; only payload-<digits> chunks contribute.
                if (keyword.matches(Regex("payload-[0-9]+"))) {
                    cursor++
                    if (cursor + 2 >= nextOffset) throw IOException("Truncated iTXt")
                    val compression = image[cursor++]
                    val method = image[cursor++]
                    // Flag 0 means plain text and 1 means zlib-deflated text, the only method PNG
                    // defines for iTXt.
                    if (compression !in 0..1 || method != 0.toByte()) throw IOException("Unsupported iTXt compression")

                    // Skip the NUL-terminated language tag and translated keyword.
                    while (cursor < nextOffset && image[cursor] != 0.toByte()) cursor++
                    if (++cursor >= nextOffset) throw IOException("Invalid iTXt header")
                    while (cursor < nextOffset && image[cursor] != 0.toByte()) cursor++
                    if (++cursor > nextOffset) throw IOException("Invalid iTXt header")

                    // The rest of the chunk up to nextOffset is the text itself; the CRC is not
                    // checked.
                    val compressed = image.copyOfRange(cursor, nextOffset)
                    val payload = if (compression == 1.toByte()) {
                        InflaterInputStream(ByteArrayInputStream(compressed)).use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Checks before writing, so inflation stops before the output can
                                // pass MAX_SEGMENT_SIZE.
                                if (output.size() + read > MAX_SEGMENT_SIZE) throw IOException("iTXt payload too large")
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                    } else {
                        compressed
                    }

                    if (payload.size > MAX_SEGMENT_SIZE) throw IOException("iTXt payload too large")
                    kept += payload.size
                    if (kept > MAX_SEGMENT_SIZE * 2) throw IOException("iTXt payload too large")
                    // The chunk text is base64, decoded after all parts are joined.
                    val index = keyword.removePrefix("payload-").toIntOrNull() ?: throw IOException("Invalid payload index")
                    // put returns the previous value for an index, so a second chunk with the same
                    // index is rejected; payload-1 and payload-01 both map to 1.
                    if (encoded.put(index, String(payload, Charsets.UTF_8)) != null) {
                        throw IOException("Duplicate iTXt payload")
                    }
                }
            }

            offset = nextOffset + 4
            // Decoding happens only at IEND and scanning stops there; a PNG with no payload chunks
            // breaks out to the final error.
            if (type == "IEND") {
                if (encoded.isEmpty()) break
                // Reassemble split chunks in index order and decode once.
                if (encoded.keys.zipWithNext().any { (a, b) -> b != a + 1 }) throw IOException("Missing iTXt part")
                val payload = encoded.values.joinToString("")
                // Base64 text is about 4/3 of its decoded size, so twice the byte limit bounds the
                // joined string before decoding.
                if (payload.length > MAX_SEGMENT_SIZE * 2) throw IOException("iTXt payload too large")
                val media = Base64.decode(payload, Base64.DEFAULT)
                if (media.isEmpty() || media.size > MAX_SEGMENT_SIZE) throw IOException("Invalid iTXt media")
                return media
            }
        }
        throw IOException("Missing iTXt payload")
    }

    /** Finds the first run of five aligned 188-byte MPEG transport packets after the PNG signature. */
    private fun stripPngWrapper(image: ByteArray): ByteArray {
        // Checking sync bytes at offset + 0, 188, 376, 564 and 752 needs offset + 752 <
        // image.size, which this bound guarantees; the scan also never passes MAX_SEARCH_OFFSET.
        val searchEnd = minOf(MAX_SEARCH_OFFSET, image.size - TS_PACKET_SIZE * 4)
        for (offset in 8 until searchEnd) {
            var valid = true
            for (packet in 0 until 5) {
                if (image[offset + packet * TS_PACKET_SIZE].toInt() and 0xFF != TS_SYNC) {
                    valid = false
                    break
                }
            }
            // Everything from the first match to the end is returned, including any bytes after
            // the packets.
            if (valid) return image.copyOfRange(offset, image.size)
        }
        throw IOException("MPEG-TS payload not found in TikTok image segment")
    }

    /**
     * Decodes a TIKTIKPX carrier: the image's RGB pixel bytes hold the marker,
     * a big-endian length and a gzip stream with the MPEG-TS segment.
     */
    private fun decodeTikTikPx(image: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
            ?: throw IOException("Invalid TIKTIKPX image segment")
        try {
            val width = bitmap.width
            val height = bitmap.height
            // Rejects more than 8,000,000 pixels before allocating the IntArray and a byte array
            // three times its size; the Long product avoids overflow.
            if (width <= 0 || height <= 0 || width.toLong() * height > MAX_IMAGE_PIXELS) throw IOException("Unexpected TIKTIKPX image size")

            // Read all pixels at once and unpack each into three RGB bytes.
            val argb = IntArray(width * height)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            val pixels = ByteArray(argb.size * 3)
            for (index in argb.indices) {
                val value = argb[index]
                val offset = index * 3
                // Alpha is dropped: each Int holds red in bits 16-23, green 8-15 and blue 0-7, and
                // toByte keeps the low 8 bits after shifting.
                pixels[offset] = (value shr 16).toByte()
                pixels[offset + 1] = (value shr 8).toByte()
                pixels[offset + 2] = value.toByte()
            }
            // 14 bytes covers a marker-sized header, the 4-byte length and the two bytes checked
            // at the start of the gzip stream.
            if (pixels.size < 14) throw IOException("TIKTIKPX image payload is too short")
            var cursor = 12 // marker(8) + length(4)
            var gzipLength = 0
            var found = -1
            val marker = TIKTIKPX_MARKER
            val searchEnd = pixels.size - 14
            // Scans every byte offset, not just pixel boundaries, and takes the first marker whose
            // following length is valid; markers with a bad length are skipped.
            for (candidate in 0..searchEnd) {
                if (pixels[candidate] != marker[0]) continue
                var matches = true
                for (index in marker.indices) {
                    if (pixels[candidate + index] != marker[index]) {
                        matches = false
                        break
                    }
                }
                if (!matches) continue
                val candidateLength = decodeTikTikPxValidLength(pixels, candidate)
                if (candidateLength > 0) {
                    // found points past the marker and the 4-byte length, at the first gzip byte.
                    found = candidate + marker.size + 4
                    gzipLength = candidateLength
                    break
                }
            }
            if (found >= 0) {
                cursor = found
            } else {
                // No marked header found: try a length and gzip header at the start.
                gzipLength = decodeTikTikPxValidLength(pixels, 0)
                if (gzipLength <= 0) cursor = -1
            }
            if (cursor < 0) throw IOException("Invalid TIKTIKPX payload header or length")
            // Only gzipLength bytes from cursor reach the gzip stream, so pixel bytes after the
            // payload are ignored.
            val payload = GZIPInputStream(ByteArrayInputStream(pixels, cursor, gzipLength)).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Gunzipped output has its own 32 MiB limit, separate from the 20 MiB limit on
                    // the downloaded image.
                    if (output.size() > MAX_DECODED_SEGMENT_SIZE) throw IOException("Decoded TikTok segment is too large")
                }
                output.toByteArray()
            }
            // The decoded payload must start with three aligned MPEG-TS packets.
            if (payload.size < TS_PACKET_SIZE * 3 || payload[0] != TS_SYNC.toByte() || payload[TS_PACKET_SIZE] != TS_SYNC.toByte() || payload[TS_PACKET_SIZE * 2] != TS_SYNC.toByte()) throw IOException("Invalid TIKTIKPX MPEG-TS segment")
            return payload
        } finally {
            // The bitmap is recycled on every path, including the throws inside the try.
            bitmap.recycle()
        }
    }

    /**
     * Returns the big-endian length at cursor + 8..11, or 0 when it is non-positive, exceeds the
     * bytes after the 12-byte header, or the two bytes at cursor + 12 don't match the first two
     * gzip header values. Example: bytes 00 00 01 00 give 256, valid when at least 256 bytes
     * follow cursor + 12. Callers keep cursor + 13 in range.
     */
    private fun decodeTikTikPxValidLength(pixels: ByteArray, cursor: Int): Int {
        val length = ((pixels[cursor + 8].toInt() and 0xFF) shl 24) or ((pixels[cursor + 9].toInt() and 0xFF) shl 16) or ((pixels[cursor + 10].toInt() and 0xFF) shl 8) or (pixels[cursor + 11].toInt() and 0xFF)
        return if (length <= 0 || length > pixels.size - cursor - 12 || pixels[cursor + 12] != 0x1F.toByte() || pixels[cursor + 13] != 0x8B.toByte()) 0 else length
    }

    /**
     * ByteBuffer reads big-endian by default, matching the byte order of PNG chunk lengths.
     */
    private fun ByteArray.getInt(offset: Int): Int = ByteBuffer.wrap(this, offset, 4).int

    private companion object {
        /**
         * Every MPEG-TS packet is 188 bytes and begins with this sync byte.
         */
        const val TS_SYNC = 0x47
        const val TS_PACKET_SIZE = 188
        const val MAX_SEARCH_OFFSET = 64 * 1024
        /**
         * MAX_SEGMENT_SIZE limits both the downloaded image and the decoded iTXt media;
         * MAX_DECODED_SEGMENT_SIZE limits only gunzipped TIKTIKPX output.
         */
        const val MAX_SEGMENT_SIZE = 20 * 1024 * 1024
        const val MAX_DECODED_SEGMENT_SIZE = 32 * 1024 * 1024
        const val MAX_IMAGE_PIXELS = 8_000_000
        val TIKTIKPX_MARKER = "TIKTIKPX".toByteArray(Charsets.US_ASCII)
    }
}
