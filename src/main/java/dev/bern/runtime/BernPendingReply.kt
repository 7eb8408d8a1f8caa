package dev.bern.runtime

/**
 * A command whose outcome is awaited. `window` is the id named by the
 * invocation; `success` decodes the reply; `completion` runs with the
 * failure, if any.
 */
class BernPendingReply(
  val window: String?,
  val success: ((BernReader) -> Unit)? = null,
  val completion: ((BernCommandFailure?) -> Unit)? = null,
)
