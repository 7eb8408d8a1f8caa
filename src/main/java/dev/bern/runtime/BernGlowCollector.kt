/*
 * Animates shown toward 1 on true and 0 on false over 180 ms.
 */
package dev.bern.runtime

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.flow.FlowCollector

private class BernGlowCollector(
    private val shown: Animatable<Float, AnimationVector1D>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Suspends until the animation ends, which delays the next emission.
        shown.animateTo(if (value) 1f else 0f, tween(180))
    }
}
