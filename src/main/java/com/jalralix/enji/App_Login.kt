/*
 * Lists the login states, giving them u32 wire codes 0 to 6 in declaration order plus a text label
 * for each state from BernText.string.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Login : BernLabeled {
    Out,
    Loading,
    Waiting,
    Scanned,
    Expired,
    Form,
    In;

    val bernName: String get() = name

    override val bernLabel: String
        get() = when (this) {
            Out -> BernText.string("Login.Out")
            Loading -> BernText.string("Login.Loading")
            Waiting -> BernText.string("Login.Waiting")
            Scanned -> BernText.string("Login.Scanned")
            Expired -> BernText.string("Login.Expired")
            Form -> BernText.string("Login.Form")
            In -> BernText.string("Login.In")
        }

    fun encode(writer: BernWriter) {
        // Writes the ordinal; for example, Expired goes out as 4 and decodes back to Expired.
        // Moving an entry would silently change that mapping for stored data.
        writer.u32(ordinal)
    }

    companion object {
        /**
         * Matches the Kotlin name exactly and is case-sensitive; an unknown name returns null
         * instead of throwing.
         */
        fun fromBernName(name: String): App_Login? = entries.firstOrNull { it.name == name }

        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Login =
            when (reader.u32()) {
                0 -> Out
                1 -> Loading
                2 -> Waiting
                3 -> Scanned
                4 -> Expired
                5 -> Form
                6 -> In
                else -> throw BernDecodeError("invalid Login")
            }
    }
}
