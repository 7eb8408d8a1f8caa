/*
 * Wraps a single url string that encodes as one text field and decodes back the same way.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_MediaSource(val url: String) {
    fun encode(writer: BernWriter) {
        writer.text(url)
    }

    companion object {
        fun decode(reader: BernReader): App_MediaSource {
            return App_MediaSource(reader.text())
        }
    }
}
