/*
 * Enumerates eight source kinds, each labeled by a BernText key and encoded on the Bern stream as
 * its u32 ordinal.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Source : BernLabeled {
    Daily,
    Playlist,
    Search,
    Local,
    LocalResults,
    History,
    Album,
    Artist;

    /**
     * The when covers every entry, so an entry added without a label key fails to compile.
     */
    override val bernLabel: String
        get() = when (this) {
            Daily -> BernText.string("Source.Daily")
            Playlist -> BernText.string("Source.Playlist")
            Search -> BernText.string("Source.Search")
            Local -> BernText.string("Source.Local")
            LocalResults -> BernText.string("Source.LocalResults")
            History -> BernText.string("Source.History")
            Album -> BernText.string("Source.Album")
            Artist -> BernText.string("Source.Artist")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Reads one u32 and maps 0..7 back in declaration order, e.g. 4 gives LocalResults, and
         * anything else throws BernDecodeError.
         */
        fun decode(reader: BernReader): App_Source = when (reader.u32()) {
            0 -> Daily
            1 -> Playlist
            2 -> Search
            3 -> Local
            4 -> LocalResults
            5 -> History
            6 -> Album
            7 -> Artist
            else -> throw BernDecodeError("invalid Source")
        }

        /**
         * Unlike decode, an unknown name yields null instead of throwing.
         */
        fun fromBernName(name: String): App_Source? =
            App_Source.entries.firstOrNull { it.name == name }
    }
}
