/*
 * Gives each detail kind a fixed numeric wire code and a text label. Encode writes the ordinal as
 * a u32 and decode maps that number back, so the order in which the entries are declared is the
 * wire format.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Detail : BernLabeled {
    Page,
    Playlist,
    Album,
    Artist;

    val bernName: String get() = name

    override val bernLabel: String
        get() = when (this) {
            Page -> BernText.string("Detail.Page")
            Playlist -> BernText.string("Detail.Playlist")
            Album -> BernText.string("Detail.Album")
            Artist -> BernText.string("Detail.Artist")
        }

    fun encode(writer: BernWriter) {
        // The code is tied to declaration order, so inserting or reordering entries changes what
        // already-encoded data means.
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Matches the Kotlin name exactly and is case-sensitive; an unknown name returns null
         * instead of throwing.
         */
        fun fromBernName(name: String): App_Detail? = entries.firstOrNull { it.name == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Detail =
            when (reader.u32()) {
                0 -> Page
                1 -> Playlist
                2 -> Album
                3 -> Artist
                else -> throw BernDecodeError("invalid Detail")
            }
    }
}
