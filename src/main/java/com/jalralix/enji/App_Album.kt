/*
 * Holds an album record and writes its fields in a fixed sequence: id, name, cover media source,
 * detail, then artist id.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

public data class App_Album(
    val id: Long,
    val name: String,
    val cover: App_MediaSource,
    val detail: String,
    val artistId: Long,
) {
    public companion object {
        /**
         * Reads fields in the same order encode writes them, so the two must change together.
         */
        public fun decode(reader: BernReader): App_Album = App_Album(
            reader.i64(),
            reader.text(),
            App_MediaSource.decode(reader),
            reader.text(),
            reader.i64(),
        )
    }

    public fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.text(name)
        cover.encode(writer)
        writer.text(detail)
        writer.i64(artistId)
    }
}
