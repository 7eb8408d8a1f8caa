/*
 * A disposal result that releases the native player only if its creation reported no failure.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernVideoReleaseEffect(
    private val failure: BernCommandFailure?,
    private val playerID: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (failure == null) BernMedia.release(playerID)
    }
}
