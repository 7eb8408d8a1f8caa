package dev.bern.runtime

/** A failure the host reports: [window] is the window it belongs to, or null for every window. */
data class BernFailure(val window: String?, val code: String, val message: String)
