package dev.bern.runtime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

private suspend fun AwaitPointerEventScope.awaitBernPinch(
    onValue: (Double) -> Unit,
    min: Double,
    max: Double,
    commit: () -> Unit,
    current: State<Double>,
) {
    // Wait for a touch to start before observing zoom.
    awaitFirstDown(requireUnconsumed = false)
    // Running product of per-frame zooms; frames of 1.1 and 1.2 give 1.32.
    var factor = 1f
    var base: Double? = null
    while (true) {
        val event = awaitPointerEvent()
        // Fewer than two fingers pauses scaling without ending the session.
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            // The zoom accumulates over the whole gesture, relative to the value at its first
            // two-finger frame.
            if (base == null) base = current.value
            factor *= event.calculateZoom()
            // Clamped to the declared range.
            onValue((base * factor).coerceIn(min, max))
            // Consume the motion so the pinch is not also handled as a drag.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        // Stay in the session while ANY finger is down.
        if (event.changes.none { it.pressed }) break
    }
    // Only gestures that reached two fingers commit; a one-finger tap commits nothing.
    if (base != null) commit()
}
