package dev.bern.runtime

/** A Bern color: a fixed light/dark pair, or a named role. */
sealed class BernColor {
    /**
     * One value for light appearance, one for dark.
     */
    data class Fixed(val light: Long, val dark: Long) : BernColor()

    data class Role(val role: String) : BernColor()
}
