/*
 * Disposal detaches the window context from the host when the effect leaves composition.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

class BernWindowDetachEffect(private val context: BernWindowContext) : DisposableEffectResult {
    override fun dispose() {
        BernHost.detach(context)
    }
}
