/*
 * Maps key-down events in a search palette to actions: arrows move the selection, Enter chooses
 * the selected entry or falls back to submit, and Escape closes the palette.
 */
package dev.bern.runtime

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class BernSearchPaletteKeyHandler(
    private val state: BernPaletteState,
    private val submit: (() -> Unit)?,
    private val open: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so key-up events pass through unhandled and each press acts once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                state.move(1)
                true
            }
            Key.DirectionUp -> {
                state.move(-1)
                true
            }
            Key.Enter, Key.NumPadEnter -> {
                // A false result from choose triggers submit, when one was given.
                if (!state.choose()) submit?.invoke()
                true
            }
            Key.Escape -> {
                open.value = false
                true
            }
            else -> false
        }
    }
}
