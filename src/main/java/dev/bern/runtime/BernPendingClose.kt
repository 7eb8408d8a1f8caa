package dev.bern.runtime

/**
 * A close request awaiting the user's decision. `canSave` decides whether
 * Save (decision 0) is offered at all.
 */
data class BernPendingClose(
  val id: String,
  val message: String,
  val canSave: Boolean,
  val draftRevision: Long,
) {
  /** The decision indices on offer, in order. */
  val decisions: List<Int>
    get() = if (canSave) listOf(0, 1, 2) else listOf(1, 2)
}
