package dev.bern.runtime

/** The controls mounted in the live tree. Control commands resolve their target through here. */
class BernControls {
    /** Registration token → entry. */
    private val entries = LinkedHashMap<Any, BernControlEntry>()

    fun register(token: Any, entry: BernControlEntry) {
        entries[token] = entry
    }

    fun remove(token: Any) {
        entries.remove(token)
    }

    /**
     * Sorted by window, then target, so listings don't depend on mount order.
     */
    val all: List<BernControlEntry>
        get() = entries.values.sortedWith(compareBy({ it.window }, { it.target }))

    /** Resolve a target for a command: it must be mounted exactly once, not blocked by a
     * pending close confirmation, and enabled. */
    @Throws(BernCommandFailure::class)
    fun find(target: String): BernControlEntry {
        // Every entry is scanned so that a target mounted twice is reported as ambiguous instead
        // of one copy being picked.
        val matches = entries.values.filter { it.target == target }
        if (matches.isEmpty()) {
            throw BernCommandFailure("target_not_found", "no mounted control `$target`; see ui.inspect")
        }
        if (matches.size > 1) {
            throw BernCommandFailure("target_ambiguous", "`$target` is mounted in several places")
        }
        val entry = matches[0]
        // The checks run in order: missing, ambiguous, blocked, disabled. A blocked control that
        // is also disabled reports blocked.
        if (BernHost.isBlocked(entry.window)) {
            throw BernCommandFailure("target_blocked",
                "`$target` is blocked by the close confirmation of `${entry.window}`; decide it with window.confirm_close")
        }
        if (!entry.enabled) {
            throw BernCommandFailure("target_unavailable", "`$target` is disabled")
        }
        return entry
    }
}
