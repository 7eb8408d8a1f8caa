/*
 * Writes and reads one history record field by field, with the song's own encoding nested between
 * the key and the time text.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/** One history record. */
data class App_Played(
    val key: Long,
    val song: App_Song,
    val `when`: String,
    val plays: Long,
) {
    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Played {
            // Fields must be read in the same order encode writes them: key, song, when, plays.
            val key = reader.i64()
            val song = App_Song.decode(reader)
            val `when` = reader.text()
            val plays = reader.i64()
            return App_Played(key, song, `when`, plays)
        }
    }

    fun encode(writer: BernWriter) {
        writer.i64(key)
        song.encode(writer)
        writer.text(`when`)
        writer.i64(plays)
    }
}
