/*
 * Counts user input for a window by raising input on each pointer event, and records in
 * context.mouse whether the latest pointer is a mouse.
 */
package dev.bern.runtime

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

suspend fun AwaitPointerEventScope.watchInput(context: BernWindowContext, input: MutableLongState) {
    // Null at the start, so the first move always counts.
    var lastPosition: Offset? = null
    while (true) {
        // The Initial pass sees events before child handlers.
        val pointer = awaitPointerEvent(PointerEventPass.Initial)
        val change = pointer.changes.firstOrNull()
        if (change != null) {
            context.mouse = change.type == PointerType.Mouse
            // A move that stays on the same position is not counted as input
            if (pointer.type != PointerEventType.Move || change.position != lastPosition) {
                lastPosition = change.position
                input.longValue = input.longValue + 1
            }
        }
    }
}
