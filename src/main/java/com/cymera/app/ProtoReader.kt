/*
 * Parses the whole byte array in the constructor into an ordered list of field-number/value pairs,
 * then answers lookups by field number; malformed input throws IllegalStateException from error()
 * during construction.
 */
package com.cymera.app

// Minimal protobuf wire-format reader: keeps varint and length-delimited fields, skips fixed32/fixed64.
private class ProtoReader(private val input: ByteArray) {
    private var pos = 0
    private val fields = mutableListOf<Pair<Int, Any>>()
    init {
        while (pos < input.size) {
            // The low three bits of the key are the wire type and the rest the field number, e.g.
            // key 0x12 gives field 2, type 2.
            val key = readVarint().toInt(); val field = key ushr 3
            if (field == 0) error("Invalid Protobuf")
            when (key and 7) {
                0 -> fields += field to readVarint()
                1, 5 -> {
                    val size = if (key and 7 == 1) 8 else 4
                    // Fixed-width values are bounds-checked and skipped, so nothing of wire type 1
                    // or 5 is stored.
                    if (size > input.size - pos) error("Incomplete Protobuf"); pos += size
                }
                2 -> {
                    val size = readVarint().toInt()
                    // A varint that toInt truncates can go negative, and both checks keep
                    // copyOfRange within the array.
                    if (size < 0 || size > input.size - pos) error("Incomplete Protobuf")
                    fields += field to input.copyOfRange(pos, pos + size); pos += size
                }
                else -> error("Unsupported Protobuf field")
            }
        }
    }
    private fun readVarint(): Long {
        var shift = 0; var result = 0L
        while (true) {
            if (pos >= input.size) error("Incomplete Protobuf")
            val value = input[pos++].toInt() and 0xFF
            result = result or ((value and 0x7F).toLong() shl shift)
            if (value and 0x80 == 0) return result
            // The tenth byte starts at shift 63, so a continuation bit there means an overlong
            // varint.
            if (shift == 63) error("Invalid Protobuf")
            shift += 7
        }
    }
    /**
     * Only the first entry for the field is checked, so this gives null when that entry is a byte
     * array.
     */
    fun number(field: Int): Long? = fields.firstOrNull { it.first == field }?.second as? Long
    fun bytes(field: Int): ByteArray? = allBytes(field).firstOrNull()
    /**
     * For repeated fields this returns every length-delimited value in input order, while bytes
     * and text use only the first.
     */
    fun allBytes(field: Int): List<ByteArray> = fields.filter { it.first == field }.mapNotNull { it.second as? ByteArray }
    fun text(field: Int): String? = bytes(field)?.toString(Charsets.UTF_8)
}
