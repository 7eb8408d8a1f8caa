/*
 * On disposal, removes this opener for the target from BernSearchPalettes.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernSearchPalettesDisposer(
    private val target: String,
    private val opener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        BernSearchPalettes.remove(target, opener)
    }
}
