/*
 * Holds one comment and writes it as id, user, avatar media source, then content, likes and time
 * as text, read back by decode in the same order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

public data class App_Comment(
    val id: Long,
    val user: String,
    val avatar: App_MediaSource,
    val content: String,
    val likes: String,
    val time: String,
) {
    public companion object {
        public fun decode(reader: BernReader): App_Comment = App_Comment(
            reader.i64(),
            reader.text(),
            App_MediaSource.decode(reader),
            reader.text(),
            reader.text(),
            reader.text(),
        )
    }

    public fun encode(writer: BernWriter) {
        writer.i64(id)
        writer.text(user)
        avatar.encode(writer)
        writer.text(content)
        // Likes and time are written as text, so decode returns them as given without parsing.
        writer.text(likes)
        writer.text(time)
    }
}
