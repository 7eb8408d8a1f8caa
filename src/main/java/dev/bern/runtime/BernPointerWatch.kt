/*
 * Keeps pointer.at at the window position of the first changed pointer, or null once it is no
 * longer tracked. Events are read in the Initial pass, before child handlers see them.
 */
package dev.bern.runtime

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

internal suspend fun AwaitPointerEventScope.watchPointer(pointer: BernPointer) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // An event with no changes is skipped and leaves the last position in place.
        val change = event.changes.firstOrNull() ?: continue
        // Hovering mice and pressed touches are tracked until the pointer leaves
        val tracked = event.type != PointerEventType.Exit &&
            (change.type == PointerType.Mouse || change.pressed)
        pointer.at = if (tracked) {
            // Stays null if no root is set or the root is detached.
            pointer.root?.takeIf { it.isAttached }?.localToWindow(change.position)
        } else {
            null
        }
    }
}
