/*
 * On disposal of the effect, unregisters its token from BernFiles.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernDropDisposable(private val token: Any) : DisposableEffectResult {
    override fun dispose() = BernFiles.unregister(token)
}
