/*
 * Serializes one lyric line as seven positional fields (i64 key, f64 time, two texts, two booleans
 * and an f64 blur) and decodes them in the same sequence.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_LyricLine(
    val key: Long,
    val time: Double,
    val text: String,
    val translation: String,
    val translated: Boolean,
    val current: Boolean,
    val blur: Double,
) {
    fun encode(writer: BernWriter) {
        writer.i64(key)
        writer.f64(time)
        writer.text(text)
        writer.text(translation)
        // The two booleans sit side by side, so swapping translated and current here or in decode
        // exchanges their values without any decode error.
        writer.bool(translated)
        writer.bool(current)
        writer.f64(blur)
    }

    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_LyricLine =
            App_LyricLine(
                reader.i64(),
                reader.f64(),
                reader.text(),
                reader.text(),
                reader.bool(),
                reader.bool(),
                reader.f64(),
            )
    }
}
