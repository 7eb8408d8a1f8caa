/*
 * Disposal does nothing, giving an effect result with no cleanup.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

class BernWindowRootNoopEffectB() : DisposableEffectResult {
    override fun dispose() {
    }
}
