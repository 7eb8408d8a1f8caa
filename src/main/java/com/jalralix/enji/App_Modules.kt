/*
 * Three module flags are written as booleans in the order recommend, charts, search, and decode
 * reads them back in that same order by constructor position.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_Modules(
    val recommend: Boolean,
    val charts: Boolean,
    val search: Boolean
) {
    fun encode(writer: BernWriter) {
        writer.bool(recommend)
        writer.bool(charts)
        writer.bool(search)
    }

    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): App_Modules {
            return App_Modules(reader.bool(), reader.bool(), reader.bool())
        }
    }
}
