package dev.bern.runtime

/** An argument value: a calendar date, a number with its source text, or plain text. */
sealed class BernArg {
    data class Date(val year: Long, val month: Long, val day: Long) : BernArg()

    /**
     * [text] keeps the source spelling, which [value] alone can lose.
     */
    data class Number(val value: Double, val text: String) : BernArg()

    data class Text(val text: String) : BernArg()
}
