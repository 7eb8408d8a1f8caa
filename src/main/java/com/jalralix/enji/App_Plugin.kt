/*
 * Serializes a plugin record as five texts, two flags and a final text, and decode reads them in
 * exactly the order encode writes them.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/** One plugin. */
data class App_Plugin(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val enabled: Boolean,
    val fits: Boolean,
    val platforms: String,
) {
    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Plugin {
            val id = reader.text()
            val name = reader.text()
            val version = reader.text()
            val description = reader.text()
            val author = reader.text()
            // Both flags are booleans, so reading them in the wrong order would still decode but
            // give each one the other's value.
            val enabled = reader.bool()
            val fits = reader.bool()
            val platforms = reader.text()
            return App_Plugin(id, name, version, description, author, enabled, fits, platforms)
        }
    }

    fun encode(writer: BernWriter) {
        // This write order is the wire format, so any change here must also be made in decode.
        writer.text(id)
        writer.text(name)
        writer.text(version)
        writer.text(description)
        writer.text(author)
        writer.bool(enabled)
        writer.bool(fits)
        writer.text(platforms)
    }
}
