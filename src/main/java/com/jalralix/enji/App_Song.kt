/*
 * Holds one song's fields and writes them one after another with the Bern writer, and decode reads
 * them back in the same order. The cover and artwork media sources hand off to App_MediaSource for
 * their own encoding.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Song(
    val id: Long,
    val index: Long,
    val rank: Long,
    val name: String,
    val artists: String,
    val album: String,
    val cover: App_MediaSource,
    val artwork: App_MediaSource,
    val seconds: Double,
    val duration: String,
    val unavailable: Boolean,
    val albumId: Long,
    val artistId: Long,
    val file: String,
    val plays: Long,
    val added: Long,
    val place: Long,
    val downloaded: Boolean
) {
    /**
     * This field order is the wire format. Decode passes its reads positionally to the
     * constructor, so adding or moving a field must change both methods in the same way.
     */
    fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.i64(index)
        writer.i64(rank)
        writer.text(name)
        writer.text(artists)
        writer.text(album)
        cover.encode(writer)
        artwork.encode(writer)
        writer.f64(seconds)
        writer.text(duration)
        writer.bool(unavailable)
        writer.i64(albumId)
        writer.i64(artistId)
        writer.text(file)
        writer.i64(plays)
        writer.i64(added)
        writer.i64(place)
        writer.bool(downloaded)
    }

    companion object {
        /**
         * Constructor arguments are evaluated left to right, so each read lines up with the field
         * at the same position in encode, e.g. the third i64 read becomes rank.
         */
        fun decode(reader: BernReader): App_Song = App_Song(
            reader.i64(),
            reader.i64(),
            reader.i64(),
            reader.text(),
            reader.text(),
            reader.text(),
            App_MediaSource.decode(reader),
            App_MediaSource.decode(reader),
            reader.f64(),
            reader.text(),
            reader.bool(),
            reader.i64(),
            reader.i64(),
            reader.text(),
            reader.i64(),
            reader.i64(),
            reader.i64(),
            reader.bool()
        )
    }
}
