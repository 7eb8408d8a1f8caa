/*
 * Disposal lowers the window's underBars count by one when the effect leaves composition.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

class BernUnderBarsEffect(private val window: BernWindowContext) : DisposableEffectResult {
    override fun dispose() {
        window.underBars -= 1
    }
}
