package dev.bern.runtime

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Dismisses the smallest region being edited when a press lands outside it,
 * then swallows the rest of that gesture.
 */
internal suspend fun AwaitPointerEventScope.bernEditingPresses(registry: BernEditingRegions) {
    var dismissed = false
    while (true) {
        // The Initial pass runs before descendants, so consuming here keeps them from seeing the
        // dismissing gesture.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (!dismissed) {
            val press = event.changes.firstOrNull { it.pressed && !it.previousPressed }
            if (press != null) {
                // Only a region with an open focus owner participates.
                val candidate = registry.regions
                    .filter { it.editors.isNotEmpty() }
                    .minByOrNull { (it.bounds.right - it.bounds.left) * (it.bounds.bottom - it.bounds.top) }
                // Smallest area wins, e.g. a 10x20 region (200) beats a 100x100 one (10000).
                if (candidate != null &&
                    !candidate.bounds.contains(press.position + registry.origin)
                ) {
                    candidate.dismiss()
                    dismissed = true
                }
            }
        }
        // After a dismissing press, consume everything until all pointers are up.
        if (dismissed) {
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) dismissed = false
        }
    }
}
