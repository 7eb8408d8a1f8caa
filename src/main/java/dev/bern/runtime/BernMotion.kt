package dev.bern.runtime

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** A spring described by its period and damping ratio. */
data class BernMotion(val period: Double, val damping: Double) {
    fun <T> spec(): SpringSpec<T> {
        // Stiffness is the square of the angular frequency for the period.
        val omega = 2.0 * Math.PI / period
        // For example, period 0.5 gives omega ≈ 12.57 and stiffness ≈ 158. A zero period gives
        // infinite stiffness.
        return spring(dampingRatio = damping.toFloat(), stiffness = (omega * omega).toFloat())
    }
}
