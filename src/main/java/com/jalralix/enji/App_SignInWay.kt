/*
 * Defines three sign-in ways. Each has a label looked up by key through BernText, and each is
 * stored on the Bern stream as a u32 ordinal.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_SignInWay : BernLabeled {
    Code,
    Phone,
    Email;

    override val bernLabel: String
        get() = when (this) {
            Code -> BernText.string("SignInWay.Code")
            Phone -> BernText.string("SignInWay.Phone")
            Email -> BernText.string("SignInWay.Email")
        }

    val bernName: String
        get() = name

    fun encode(writer: BernWriter) {
        // The wire value is the declaration position, so decode's 0..2 mapping depends on the
        // order Code, Phone, Email.
        writer.u32(ordinal)
    }

    companion object {
        fun decode(reader: BernReader): App_SignInWay = when (reader.u32()) {
            0 -> Code
            1 -> Phone
            2 -> Email
            else -> throw BernDecodeError("invalid SignInWay")
        }

        /**
         * Matches the exact, case-sensitive name, e.g. "Phone" but not "phone", and returns null
         * on no match.
         */
        fun fromBernName(name: String): App_SignInWay? =
            App_SignInWay.entries.firstOrNull { it.name == name }
    }
}
