/*
 * Wraps a MutableInteractionSource so that each emitted interaction first updates press and hover
 * tracking and is then passed on unchanged, while collectors read the inner source's flow. Open
 * presses and hover enters are kept in lists, and the two Boolean state flags follow whether those
 * lists are non-empty.
 */
package dev.bern.runtime

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.Flow

/**
 * Interaction source that tracks, as observable state, whether it is
 * currently pressed or hovered.
 */
public class BernInteractions : MutableInteractionSource {
    private val source = MutableInteractionSource()
    /**
     * Holds presses still open; a Release or Cancel removes the press it carries, so overlapping
     * presses keep pressed true until the last one ends.
     */
    private val presses = mutableListOf<PressInteraction.Press>()
    private val hovers = mutableListOf<HoverInteraction.Enter>()

    public var pressed: Boolean by mutableStateOf(false)
        private set
    public var hovered: Boolean by mutableStateOf(false)
        private set

    override val interactions: Flow<Interaction> get() = source.interactions

    override suspend fun emit(interaction: Interaction) {
        // Tracking runs before forwarding, so state already reflects an interaction when
        // collectors receive it.
        track(interaction)
        source.emit(interaction)
    }

    override fun tryEmit(interaction: Interaction): Boolean {
        track(interaction)
        return source.tryEmit(interaction)
    }

    private fun track(interaction: Interaction) {
        when (interaction) {
            is PressInteraction.Press -> presses += interaction
            is PressInteraction.Release -> presses -= interaction.press
            is PressInteraction.Cancel -> presses -= interaction.press
            is HoverInteraction.Enter -> hovers += interaction
            is HoverInteraction.Exit -> hovers -= interaction.enter
            else -> return
        }
        // Writes only on change; two presses then one release leave one entry, so pressed stays
        // true.
        if (pressed != presses.isNotEmpty()) pressed = presses.isNotEmpty()
        if (hovered != hovers.isNotEmpty()) hovered = hovers.isNotEmpty()
    }
}
