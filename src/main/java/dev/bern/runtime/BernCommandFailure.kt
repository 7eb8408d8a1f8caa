package dev.bern.runtime

/** One failed command, carrying a `code` and a `message`. */
class BernCommandFailure(
    val code: String,
    override val message: String,
) : Exception(message)
