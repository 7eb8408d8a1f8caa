/*
 * Stores the four App_DayPart values as their ordinal in a u32 and decodes them back, without the
 * display label the other enums carry.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

public enum class App_DayPart {
    Morning,
    Noon,
    Afternoon,
    Evening,
    ;

    public val bernName: String
        get() = name

    public fun encode(writer: BernWriter) {
        writer.u32(ordinal)
    }

    public companion object {
        public fun fromBernName(name: String): App_DayPart? = entries.firstOrNull { it.name == name }

        /**
         * Any number other than 0 to 3 raises BernDecodeError rather than falling back to a
         * default.
         */
        public fun decode(reader: BernReader): App_DayPart = when (reader.u32()) {
            0 -> Morning
            1 -> Noon
            2 -> Afternoon
            3 -> Evening
            else -> throw BernDecodeError("invalid DayPart")
        }
    }
}
