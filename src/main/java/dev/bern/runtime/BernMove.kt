package dev.bern.runtime

import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter

/** A scale and offset pair, animated as a single four-component vector. */
internal data class BernMove(
    val scaleX: Float,
    val scaleY: Float,
    val offsetX: Float,
    val offsetY: Float,
) {
    companion object {
        /**
         * Both lambdas must use the same order: scaleX, scaleY, offsetX, offsetY as v1 to v4.
         */
        val converter = TwoWayConverter<BernMove, AnimationVector4D>(
            { AnimationVector4D(it.scaleX, it.scaleY, it.offsetX, it.offsetY) },
            { BernMove(it.v1, it.v2, it.v3, it.v4) },
        )
    }
}
