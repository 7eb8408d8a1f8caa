/*
 * On effect disposal, removes this token's entry from the shared BernMotionState.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernMotionDisposer(
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        BernMotionState.remove(token)
    }
}
