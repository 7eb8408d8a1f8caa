package dev.bern.runtime

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/**
 * Fling that finds where the decay would come to rest, then animates to the
 * state's nearest snap target there, or to the clamped rest point when there
 * is none.
 */
internal class BernSnapFling(
    val state: BernScrollState,
    val decay: DecayAnimationSpec<Float>
) : FlingBehavior {

    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        val start = state.scroll.value.toFloat()
        // The rest point may fall outside 0..maxValue, which is why the no-snap fallback is
        // clamped.
        val target = decay.calculateTargetValue(start, initialVelocity)
        val neighbor = state.nearest(target)
        val goal = neighbor?.let { state.offset(it) }
            ?: target.coerceIn(0f, state.scroll.maxValue.toFloat())
        // Scroll by the step between successive animation values; the fling
        // velocity is handed on as the animation's starting velocity.
        var previous = start
        // The fling velocity seeds the animation, so the motion continues smoothly from the
        // gesture.
        animate(start, goal, initialVelocity) { value, _ ->
            scrollBy(value - previous)
            previous = value
        }
        // No velocity is reported as left over, since the animation uses up the whole fling.
        return 0f
    }
}
