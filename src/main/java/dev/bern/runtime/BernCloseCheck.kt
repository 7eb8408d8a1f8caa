package dev.bern.runtime

/**
 * Check made before closing: whether confirmation is needed, the message to
 * show, and an optional save action that reports failures through its callback.
 */
class BernCloseCheck(
    val needsConfirmation: () -> Boolean,
    val message: () -> String,
    val save: ((savedDone: (BernCommandFailure) -> Unit) -> Unit)?,
)
