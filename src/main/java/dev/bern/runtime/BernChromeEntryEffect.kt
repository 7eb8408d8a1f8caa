/*
 * Disposal removes the given entry from the window's chrome when the effect leaves composition.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

class BernChromeEntryEffect(private val window: BernWindowContext, private val entry: BernChromeEntry) : DisposableEffectResult {
    override fun dispose() {
        window.chrome.remove(entry)
    }
}
