package dev.bern.runtime

/**
 * Check made before closing: whether confirmation is needed, the message to
 * show, and an optional save action whose callback gets its failure, or null once saved.
 */
class BernCloseCheck(
    val needsConfirmation: () -> Boolean,
    val message: () -> String,
    val save: ((savedDone: (BernCommandFailure?) -> Unit) -> Unit)?,
)
