package dev.bern.runtime

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec

/** Wraps an animation spec so it rests for [seconds] before running. */
internal class BernDelayed<T>(
    val inner: FiniteAnimationSpec<T>,
    val seconds: Double,
) : FiniteAnimationSpec<T> {
    override fun <V : AnimationVector> vectorize(
        converter: TwoWayConverter<T, V>,
    ): VectorizedFiniteAnimationSpec<V> =
        Vectorized(inner.vectorize(converter), (seconds * 1_000_000_000.0).toLong())

    private class Vectorized<V : AnimationVector>(
        val inner: VectorizedFiniteAnimationSpec<V>,
        val delay: Long,
    ) : VectorizedFiniteAnimationSpec<V> {
        // During the delay the value holds at its start. Afterwards the inner spec runs on play
        // time shifted back by the delay.
        override fun getValueFromNanos(
            playTimeNanos: Long,
            initialValue: V,
            targetValue: V,
            initialVelocity: V,
        ): V =
            if (playTimeNanos < delay) initialValue
            else inner.getValueFromNanos(playTimeNanos - delay, initialValue, targetValue, initialVelocity)

        // During the delay the velocity stays at the initial velocity.
        override fun getVelocityFromNanos(
            playTimeNanos: Long,
            initialValue: V,
            targetValue: V,
            initialVelocity: V,
        ): V =
            if (playTimeNanos < delay) initialVelocity
            else inner.getVelocityFromNanos(playTimeNanos - delay, initialValue, targetValue, initialVelocity)

        // The total includes the rest, so a 0.3 s delay on a 200 ms spec lasts 500 ms.
        override fun getDurationNanos(initialValue: V, targetValue: V, initialVelocity: V): Long =
            delay + inner.getDurationNanos(initialValue, targetValue, initialVelocity)
    }
}
