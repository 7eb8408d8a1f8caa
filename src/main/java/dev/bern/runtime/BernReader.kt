/*
 * Decodes little-endian values in order from a byte array, moving one shared cursor forward. Every
 * read goes through take, which checks the bounds and throws BernDecodeError on short data. Fields
 * must therefore be read in the exact order they were written.
 */
package dev.bern.runtime

class BernReader(private val bytes: ByteArray) {
    private var position = 0

    fun isAtEnd(): Boolean = position == bytes.size

    private fun take(count: Int): Int {
        // Comparing against the remaining bytes avoids overflowing position + count.
        if (count < 0 || count > bytes.size - position) {
            throw BernDecodeError("unexpected end of data")
        }
        // Returns the old cursor as the read start, then advances it.
        return position.also { position += count }
    }

    fun u8(): Int = bytes[take(1)].toInt().and(0xFF)
    fun bool(): Boolean = when (u8()) {
        0 -> false
        1 -> true
        else -> throw BernDecodeError("invalid bool")
    }

    fun u32(): Int {
        val start = take(4)
        var value = 0
        for (offset in 0 until 4) {
            // Byte 0 is least significant, so bytes 01 02 00 00 yield 513.
            value = value or ((bytes[start + offset].toInt() and 0xFF) shl (offset * 8))
        }
        return value
    }

    fun u64(): Long {
        val start = take(8)
        var value = 0L
        for (offset in 0 until 8) {
            value = value or ((bytes[start + offset].toLong() and 0xFFL) shl (offset * 8))
        }
        return value
    }

    /**
     * Long holds the same bits in two's complement, so no conversion is needed.
     */
    fun i64(): Long = u64()
    fun f64(): Double = Double.fromBits(u64())
    fun text(): String {
        val length = u32()
        return String(bytes, take(length), length, Charsets.UTF_8)
    }

    fun <T> optional(decode: () -> T): T? = when (u8()) {
        0 -> null
        1 -> decode()
        else -> throw BernDecodeError("invalid optional")
    }

    fun <T> list(decode: () -> T): List<T> {
        val count = u32()
        // A length above Int.MAX_VALUE arrives negative from u32.
        if (count < 0) throw BernDecodeError("invalid list length")
        return List(count) { decode() }
    }
}
