package dev.bern.runtime

/** Raised when decoding fails. */
class BernDecodeError(message: String) : Exception(message)
