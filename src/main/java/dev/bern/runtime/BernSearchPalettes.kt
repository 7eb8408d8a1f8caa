package dev.bern.runtime

import java.util.HashMap

/**
 * A process-wide set of "open my search palette" actions, keyed by target.
 * An action is removed only by the same action that registered it.
 */
object BernSearchPalettes {
    private val openers = HashMap<String, () -> Unit>()

    fun register(target: String, open: () -> Unit) {
        openers[target] = open
    }

    fun remove(target: String, open: () -> Unit) {
        // Identity check: a stale remove from an older registration can't drop a newer action
        // registered under the same target.
        if (openers[target] === open) openers.remove(target)
    }

    fun open(target: String) {
        openers[target]?.invoke()
    }
}
