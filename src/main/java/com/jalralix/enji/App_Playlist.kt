/*
 * Serializes a playlist to a Bern stream and back, with the cover's own encoding embedded in the
 * middle of the record.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/** A playlist. Field order is the wire order: id, name,
 *  cover, detail, owned, liked. */
data class App_Playlist(
    val id: Long,
    val name: String,
    val cover: App_MediaSource,
    val detail: String,
    val owned: Boolean,
    val liked: Boolean,
) {
    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Playlist {
            val id = reader.i64()
            val name = reader.text()
            // The cover's decode moves the reader past its own fields, so detail is read right
            // after them.
            val cover = App_MediaSource.decode(reader)
            val detail = reader.text()
            // Swapping these two reads would still decode, but owned and liked would silently
            // trade values.
            val owned = reader.bool()
            val liked = reader.bool()
            return App_Playlist(id, name, cover, detail, owned, liked)
        }
    }

    fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.text(name)
        cover.encode(writer)
        writer.text(detail)
        writer.bool(owned)
        writer.bool(liked)
    }
}
