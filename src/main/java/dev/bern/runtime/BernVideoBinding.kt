package dev.bern.runtime

/**
 * Bern's video-node data sources.
 */
sealed class BernVideoBinding {
    /** Direct video URL. */
    data class Source(val url: String?) : BernVideoBinding()

    /** ID of an existing media player. */
    data class Player(val id: String) : BernVideoBinding()
}
