/*
 * Makes the token the palette's current item whenever the pointer enters or moves over this
 * element, looping until the pointer-input coroutine is cancelled.
 */
package dev.bern.runtime

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.trackPaletteHover(
    palette: BernPaletteState,
    token: Any,
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Exit and press events are ignored, so the item stays current after the pointer
            // leaves.
            if (event.type == PointerEventType.Enter || event.type == PointerEventType.Move) {
                palette.current = token
            }
        }
    }
}
