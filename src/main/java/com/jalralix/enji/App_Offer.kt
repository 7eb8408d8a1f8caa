/*
 * Carries one offer as six text fields and three boolean fields. encode writes them in constructor
 * order and decode rebuilds them positionally, so adding or moving a field needs matching changes
 * in both.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Offer(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val installed: Boolean,
    val newer: Boolean,
    val fits: Boolean,
    val platforms: String
) {
    fun encode(writer: BernWriter) {
        writer.text(id)
        writer.text(name)
        writer.text(version)
        writer.text(description)
        writer.text(author)
        writer.bool(installed)
        writer.bool(newer)
        writer.bool(fits)
        writer.text(platforms)
    }

    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Offer {
            // Kotlin evaluates arguments left to right, which makes these reads follow encode's
            // write order.
            return App_Offer(reader.text(), reader.text(), reader.text(), reader.text(), reader.text(), reader.bool(), reader.bool(), reader.bool(), reader.text())
        }
    }
}
