/*
 * Ties each side panel to a label key, a name and a u32 wire value. encode writes the ordinal and
 * decode maps it back through a fixed table that must keep the entry order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Panel : BernLabeled {
    Lyrics,
    Comments,
    Details, ;

    override val bernLabel: String
        get() = when (this) {
            Lyrics -> BernText.string("Panel.Lyrics")
            Comments -> BernText.string("Panel.Comments")
            Details -> BernText.string("Panel.Details")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Matches the exact enum name, so "lyrics" gives null rather than Lyrics.
         */
        fun fromBernName(name: String): App_Panel? =
            entries.firstOrNull { it.bernName == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Panel =
            when (reader.u32()) {
                0 -> Lyrics
                1 -> Comments
                2 -> Details
                else -> throw BernDecodeError("invalid Panel")
            }
    }
}
