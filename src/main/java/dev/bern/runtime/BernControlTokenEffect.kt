/*
 * Disposal removes the token from the host's shared controls when the effect leaves composition.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

class BernControlTokenEffect(private val token: Any) : DisposableEffectResult {
    override fun dispose() {
        BernHost.controls.remove(token)
    }
}
