/*
 * After scrolling settles, finds the scroll state's nearest position and passes it to onPosition.
 */
package dev.bern.runtime

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class BernScrollPositionCollector(
    private val state: BernScrollState,
    private val onPosition: ((Any) -> Unit)?,
    private val current: State<Any?>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (scrolling, _) = value
        // Acts only when the second flag is set and neither the emitted flag nor the state reports
        // scrolling.
        if (value.second && !scrolling && !state.scrolling) {
            val nearest = state.nearest() ?: return
            val inform = onPosition
            // Report only a position that differs from the current one.
            if (nearest != current.value && inform != null) inform(nearest)
        }
    }
}
