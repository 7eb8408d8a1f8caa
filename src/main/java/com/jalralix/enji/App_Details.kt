/*
 * Holds one album-and-artist record and serializes it field by field, with the two media sources
 * nested through App_MediaSource's own encode and decode.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Details(
    val album: String,
    val albumCover: App_MediaSource,
    val released: String,
    val company: String,
    val albumDescription: String,
    val artist: String,
    val artistPicture: App_MediaSource,
    val artistDescription: String,
) {
    /**
     * Fields go out by position with no tags, so this order must match decode's argument order
     * exactly. Kotlin evaluates those arguments left to right, and any mismatch shifts every later
     * read.
     */
    fun encode(writer: BernWriter) {
        writer.text(album)
        albumCover.encode(writer)
        writer.text(released)
        writer.text(company)
        writer.text(albumDescription)
        writer.text(artist)
        artistPicture.encode(writer)
        writer.text(artistDescription)
    }

    companion object {
        fun decode(reader: BernReader): App_Details =
            App_Details(
                reader.text(),
                App_MediaSource.decode(reader),
                reader.text(),
                reader.text(),
                reader.text(),
                reader.text(),
                App_MediaSource.decode(reader),
                reader.text(),
            )
    }
}
