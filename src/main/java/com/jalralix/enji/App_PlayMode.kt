/*
 * Converts play modes between enum entries, label keys, name strings and u32 wire values, and
 * encode and decode must agree on the entry order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_PlayMode : BernLabeled {
    RepeatAll,
    RepeatOne,
    Shuffle, ;

    override val bernLabel: String
        get() = when (this) {
            RepeatAll -> BernText.string("PlayMode.RepeatAll")
            RepeatOne -> BernText.string("PlayMode.RepeatOne")
            Shuffle -> BernText.string("PlayMode.Shuffle")
        }

    val bernName: String
        get() = name

    /**
     * Writes the ordinal, so Shuffle goes out as 2.
     */
    fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    companion object {
        fun fromBernName(name: String): App_PlayMode? =
            entries.firstOrNull { it.bernName == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_PlayMode =
            when (reader.u32()) {
                0 -> RepeatAll
                1 -> RepeatOne
                2 -> Shuffle
                else -> throw BernDecodeError("invalid PlayMode")
            }
    }
}
