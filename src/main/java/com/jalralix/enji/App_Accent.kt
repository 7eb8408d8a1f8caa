/*
 * Stores the one-entry App_Accent enum as its ordinal in a u32 and decodes it back, with a display
 * label and a lookup by exact enum name.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

public enum class App_Accent : BernLabeled {
    Enji,
    ;

    override val bernLabel: String
        get() {
            return when (this) {
                Enji -> BernText.string("Accent.Enji")
            }
        }

    public val bernName: String
        get() = name

    public fun encode(writer: BernWriter) {
        // Decode maps 0 back to Enji, so entries must keep their order for data already written to
        // stay readable.
        writer.u32(ordinal)
    }

    public companion object {
        public fun fromBernName(name: String): App_Accent? = entries.firstOrNull { it.name == name }

        public fun decode(reader: BernReader): App_Accent = when (reader.u32()) {
            0 -> Enji
            else -> throw BernDecodeError("invalid Accent")
        }
    }
}
