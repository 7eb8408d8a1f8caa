/*
 * Keeps whether scrolling is by hand in a shared boolean ref and passes each change to the
 * browsing callback, read from State at emit time.
 */
package dev.bern.runtime

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class BernScrollByHandCollector(
    private val byHand: Ref.BooleanRef,
    private val browsing: State<(Boolean) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        if (active == byHand.element) return
        byHand.element = active
        // Report only the edges, not repeated values.
        browsing.value.invoke(active)
    }
}
