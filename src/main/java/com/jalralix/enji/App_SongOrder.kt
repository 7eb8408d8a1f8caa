/*
 * Lists five song orderings, each with a BernText label key, and maps them to and from a u32
 * ordinal on the Bern stream.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_SongOrder : BernLabeled {
    Default,
    Plays,
    Name,
    Artist,
    Added;

    override val bernLabel: String
        get() = when (this) {
            Default -> BernText.string("SongOrder.Default")
            Plays -> BernText.string("SongOrder.Plays")
            Name -> BernText.string("SongOrder.Name")
            Artist -> BernText.string("SongOrder.Artist")
            Added -> BernText.string("SongOrder.Added")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        // The ordinal is the wire value, e.g. Added is written as 4, so inserting an entry before
        // others would change stored values.
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Any value above 4 throws BernDecodeError instead of returning a default.
         */
        fun decode(reader: BernReader): App_SongOrder = when (reader.u32()) {
            0 -> Default
            1 -> Plays
            2 -> Name
            3 -> Artist
            4 -> Added
            else -> throw BernDecodeError("invalid SongOrder")
        }

        fun fromBernName(name: String): App_SongOrder? =
            App_SongOrder.entries.firstOrNull { it.name == name }
    }
}
