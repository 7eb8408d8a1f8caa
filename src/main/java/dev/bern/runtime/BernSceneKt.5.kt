package dev.bern.runtime

import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Icons sit about 20% larger than their nominal point size.
fun bernIconSize(points: Float): Dp = (points * 1.2f).dp

// Reads the current bleed side from its state.
private fun bernBleedSide(state: androidx.compose.runtime.State<Dp>): Dp = state.value

// Stores a new value in the marquee's double state.
private fun bernMarqueeSetter(state: androidx.compose.runtime.MutableDoubleState, d: Double) {
    // Writing doubleValue keeps the number unboxed, and composition readers of this state are
    // notified of the change.
    state.doubleValue = d
}

// Read the latest timer/watch action from its state.
private fun bernTimerAction(state: androidx.compose.runtime.State<() -> Unit>): () -> Unit = state.value

/**
 * Reading value on each call returns the action most recently stored.
 */
private fun bernWatchAction(state: androidx.compose.runtime.State<() -> Unit>): () -> Unit = state.value

// Default values for the scene's composition locals.
internal fun defaultBernInRows(): Boolean = false

internal fun defaultBernFlex(): Any? = null

internal fun defaultBernTextShadow(): Shadow? = null

/**
 * Null means no provider is in scope; readers must handle its absence.
 */
internal fun defaultBernFormRows(): BernRows? = null

internal fun defaultBernSceneRoom(): BernSceneRoom? = null

internal fun defaultBernSearchPalette(): BernPaletteState? = null
