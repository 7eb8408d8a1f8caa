/*
 * A disposal result that detaches the surface token from BernMedia when its effect is disposed.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernVideoSurfaceEffect(
    private val token: String,
) : DisposableEffectResult {
    override fun dispose() = BernMedia.detach(token)
}
