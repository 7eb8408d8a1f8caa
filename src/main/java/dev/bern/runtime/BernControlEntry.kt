package dev.bern.runtime

/** A mounted interactive control, addressed by its target. */
class BernControlEntry(
    val target: String,
    val window: String,
    val role: String,
    val label: String,
    val enabled: Boolean,
    val actions: BernControlActions,
)
