/*
 * Gives the three App_Appearance choices a display label and a u32 ordinal when written. Decode
 * reverses that mapping, and fromBernName matches the enum name exactly.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

public enum class App_Appearance : BernLabeled {
    System,
    Light,
    Dark,
    ;

    override val bernLabel: String
        get() {
            return when (this) {
                System -> BernText.string("Appearance.System")
                Light -> BernText.string("Appearance.Light")
                Dark -> BernText.string("Appearance.Dark")
            }
        }

    public val bernName: String
        get() = name

    public fun encode(writer: BernWriter) {
        // Writes 0, 1 or 2 for System, Light and Dark. New entries added at the end keep old
        // values readable, but reordering entries does not.
        writer.u32(ordinal)
    }

    public companion object {
        public fun fromBernName(name: String): App_Appearance? = entries.firstOrNull { it.name == name }

        public fun decode(reader: BernReader): App_Appearance = when (reader.u32()) {
            0 -> System
            1 -> Light
            2 -> Dark
            else -> throw BernDecodeError("invalid Appearance")
        }
    }
}
