/*
 * Loops forever, marking the key as hovered with its seconds value while a mouse is over the area,
 * and removing it on exit.
 */
package dev.bern.runtime

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

private suspend fun AwaitPointerEventScope.trackBernIdleArea(
    window: BernWindowContext,
    key: Any,
    seconds: Double,
) {
    while (true) {
        // The Initial pass reaches this handler before its children, so a child that consumes the
        // event cannot hide the hover.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val mouse = event.changes.any { it.type == PointerType.Mouse }
        when (event.type) {
            PointerEventType.Enter, PointerEventType.Move -> if (mouse) {
                if (window.idleAreasHovered[key] != seconds) window.idleAreasHovered[key] = seconds
            }
            // Exit clears the entry for any pointer type, not only a mouse.
            PointerEventType.Exit -> window.idleAreasHovered.remove(key)
            else -> Unit
        }
    }
}
