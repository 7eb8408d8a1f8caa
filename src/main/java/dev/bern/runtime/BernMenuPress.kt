package dev.bern.runtime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Opens a menu on a secondary-button press or a long press; after a long
 * press the rest of the gesture is consumed.
 */
internal suspend fun AwaitPointerEventScope.bernMenuPress(open: () -> Unit) {
    // requireUnconsumed = false lets presses already consumed elsewhere still open the menu.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (currentEvent.buttons.isSecondaryPressed) {
        currentEvent.changes.forEach { it.consume() }
        open()
        return
    }
    // Null means the timeout elapsed while the pointer stayed down within touch slop, which counts
    // as a long press.
    val held = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // A lost pointer, a release or movement past slop returns Unit, so it is not a long
            // press.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull
            if (!change.pressed) return@withTimeoutOrNull
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                return@withTimeoutOrNull
            }
        }
    }
    if (held != null) return // a plain tap: nothing consumed, clicks fall through
    open()
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        if (event.changes.all { !it.pressed }) return
    }
}
