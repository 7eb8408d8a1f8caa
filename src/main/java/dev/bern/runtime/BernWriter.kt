/*
 * Builds a little-endian byte buffer: callers call the writers in the order the reader expects,
 * then take the result with bytes(). Text and lists get a u32 count prefix and optionals a
 * presence byte, with the encode callbacks writing the elements.
 */
package dev.bern.runtime

import java.io.ByteArrayOutputStream

class BernWriter {
    private val out = ByteArrayOutputStream()

    fun u8(value: Int) { out.write(value and 0xFF) }

    fun bool(value: Boolean) = u8(if (value) 1 else 0)

    /**
     * Lowest byte first, so 0x01020304 is written as 04 03 02 01.
     */
    fun u32(value: Int) { for (i in 0 until 4) out.write((value ushr (i * 8)) and 0xFF) }

    fun u64(value: Long) { for (i in 0 until 8) out.write(((value ushr (i * 8)) and 0xFF).toInt()) }

    fun i64(value: Long) = u64(value)

    fun f64(value: Double) = u64(value.toRawBits())

    fun text(value: String) {
        // The prefix counts UTF-8 bytes, not characters.
        val bytes = value.toByteArray(Charsets.UTF_8)
        u32(bytes.size)
        out.write(bytes)
    }

    fun <T> optional(value: T?, encode: (T) -> Unit) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            encode(value)
        }
    }

    fun <T> list(values: List<T>, encode: (T) -> Unit) {
        u32(values.size)
        values.forEach { encode(it) }
    }

    fun bytes(): ByteArray = out.toByteArray()
}
