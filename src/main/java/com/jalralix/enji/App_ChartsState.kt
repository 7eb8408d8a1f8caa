/*
 * Carries chart availability, a list of playlists and a loading flag. They are written as a bool,
 * then a u32 count followed by each playlist, then a final bool.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

public data class App_ChartsState(
    val available: Boolean,
    val charts: List<App_Playlist>,
    val loading: Boolean,
) {
    public companion object {
        public fun decode(reader: BernReader): App_ChartsState = App_ChartsState(
            reader.bool(),
            run {
                val count = reader.u32()
                // A negative count would make the ArrayList constructor throw, so it is reported
                // as a decode error instead.
                if (count < 0) throw BernDecodeError("invalid list length")
                val charts = ArrayList<App_Playlist>(count)
                for (i in 0 until count) {
                    charts.add(App_Playlist.decode(reader))
                }
                charts
            },
            reader.bool(),
        )
    }

    public fun encode(writer: BernWriter) {
        writer.bool(available)
        writer.u32(charts.size)
        for (item in charts) {
            item.encode(writer)
        }
        writer.bool(loading)
    }
}
