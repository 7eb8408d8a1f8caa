package dev.bern.runtime

/**
 * A transition animation declared by a node's `becomes` block.
 */
sealed class BernTransition {
    /** Slide in on the chosen edge. */
    data class Move(val edge: BernEdge) : BernTransition()

    /** Push in from off the parent's chosen edge, travelling `distance`. */
    data class Slide(val edge: BernEdge, val distance: Float) : BernTransition()

    /** Cross-fade only. */
    data object Fade : BernTransition()

    /** Pop in at scale `from` (0..1). */
    data class Pop(val from: Float) : BernTransition()

    /** Resize open from the chosen edge. */
    data class Grow(val edge: BernEdge) : BernTransition()
}
