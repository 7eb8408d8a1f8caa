/*
 * Serializes a folder entry as an i64 key, a text path, a text name and an i64 count, which decode
 * reads back by position in that order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Folder(
    val key: Long,
    val path: String,
    val name: String,
    val count: Long,
) {
    /**
     * Reordering these writes without changing decode corrupts every read after the first moved
     * field.
     */
    fun encode(writer: BernWriter) {
        writer.i64(key)
        writer.text(path)
        writer.text(name)
        writer.i64(count)
    }

    companion object {
        fun decode(reader: BernReader): App_Folder =
            App_Folder(
                reader.i64(),
                reader.text(),
                reader.text(),
                reader.i64(),
            )
    }
}
