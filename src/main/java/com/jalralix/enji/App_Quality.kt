/*
 * Tags each quality tier with a label key, a name string and a u32 wire value. encode writes the
 * ordinal and decode maps it back through a fixed table, so the entry order from Standard to Hires
 * is part of the wire format.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

/** A playback quality tier. */
enum class App_Quality : BernLabeled {
    Standard,
    Higher,
    Exhigh,
    Lossless,
    Hires, ;

    override val bernLabel: String
        get() = when (this) {
            Standard -> BernText.string("Quality.Standard")
            Higher -> BernText.string("Quality.Higher")
            Exhigh -> BernText.string("Quality.Exhigh")
            Lossless -> BernText.string("Quality.Lossless")
            Hires -> BernText.string("Quality.Hires")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Exact-name lookup: "Lossless" gives Lossless, while "lossless" or any unknown name gives
         * null.
         */
        fun fromBernName(name: String): App_Quality? =
            entries.firstOrNull { it.bernName == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Quality =
            when (reader.u32()) {
                0 -> Standard
                1 -> Higher
                2 -> Exhigh
                3 -> Lossless
                4 -> Hires
                else -> throw BernDecodeError("invalid Quality")
            }
    }
}
