/*
 * Drives an accordion weight to its target, animating with the motion spec unless motion is null
 * or reduce is true, in which case it snaps.
 */
package dev.bern.runtime

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateAccordionWeight(
    motion: BernMotion?,
    reduce: Boolean,
    weight: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    if (motion != null && !reduce) {
        weight.animateTo(target, motion.spec())
    } else {
        weight.snapTo(target)
    }
}
