/*
 * Decodes a media player's state from a BernReader, reading each field in the same order as the
 * constructor parameters. Optional fields use a one-byte tag, and any other tag value aborts
 * decoding. A trailing optional block is read and discarded after the state is built.
 */
package dev.bern.runtime

data class BernPlayerState(
    val playerID: String,
    val owner: String,
    val sourceBound: Boolean,
    val sourceURL: String?,
    val sourceVersion: Long,
    val phase: BernMediaPhase,
    val positionMs: Long,
    val durationMs: Long?,
    val seekable: Boolean,
    val volume: Double,
    val muted: Boolean,
    val error: String?,
    val views: Long,
) {
    companion object {
        @Throws(BernDecodeError::class)
        fun decode(reader: BernReader): BernPlayerState {
            val playerID = reader.text()
            val owner = reader.text()
            val sourceBound = reader.bool()
            // Optional encoding: a tag of 0 means null, a tag of 1 is followed by the value, and
            // any other tag throws.
            val sourceURL = when (val tag = reader.u8()) {
                0 -> null
                1 -> reader.text()
                else -> throw BernDecodeError("invalid optional")
            }
            val sourceVersion = reader.i64()
            // The u32 value indexes BernMediaPhase.entries by declaration order, so an index past
            // the last entry throws instead of wrapping.
            val phase = BernMediaPhase.entries.getOrNull(reader.u32()) ?: throw BernDecodeError("unknown media phase")
            val positionMs = reader.i64()
            val durationMs = when (val tag = reader.u8()) {
                0 -> null
                1 -> reader.i64()
                else -> throw BernDecodeError("invalid optional")
            }
            val seekable = reader.bool()
            val volume = reader.f64()
            val muted = reader.bool()
            val error = when (val tag = reader.u8()) {
                0 -> null
                1 -> reader.text()
                else -> throw BernDecodeError("invalid optional")
            }
            val views = reader.i64()
            val state = BernPlayerState(
                playerID,
                owner,
                sourceBound,
                sourceURL,
                sourceVersion,
                phase,
                positionMs,
                durationMs,
                seekable,
                volume,
                muted,
                error,
                views,
            )
            // When the flag byte is 1, the following text, u32, i64 and optional text are consumed
            // only to advance the reader, and none of them reach the returned state.
            if (reader.u8() == 1) {
                reader.text()
                reader.u32()
                reader.i64()
                when (val tag = reader.u8()) {
                    0 -> {}
                    1 -> {
                        reader.text()
                    }
                    else -> throw BernDecodeError("invalid optional")
                }
            }
            return state
        }
    }
}
