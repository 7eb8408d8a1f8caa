/*
 * Holds an artist record and writes it as id, name, picture media source and detail, which decode
 * reads back in that same order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

public data class App_Artist(
    val id: Long,
    val name: String,
    val picture: App_MediaSource,
    val detail: String,
) {
    public companion object {
        public fun decode(reader: BernReader): App_Artist = App_Artist(
            reader.i64(),
            reader.text(),
            App_MediaSource.decode(reader),
            reader.text(),
        )
    }

    public fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.text(name)
        // The nested media source writes its own fields inline, between name and detail.
        picture.encode(writer)
        writer.text(detail)
    }
}
