/*
 * Serializes a download entry as an i64 id, two text fields and an f64 progress, which decode
 * reads back in the same order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Download(
    val id: Long,
    val name: String,
    val artists: String,
    val progress: Double,
) {
    /**
     * No field tags are written, so the order of the values is the only contract.
     */
    fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.text(name)
        writer.text(artists)
        writer.f64(progress)
    }

    companion object {
        fun decode(reader: BernReader): App_Download =
            App_Download(
                reader.i64(),
                reader.text(),
                reader.text(),
                reader.f64(),
            )
    }
}
