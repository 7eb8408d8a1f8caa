/*
 * On disposal, drops the token's palette entry and clears the palette's current item if that token
 * held it.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernPaletteEntryDisposer(
    private val palette: BernPaletteState,
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        palette.entries.remove(token)
        if (palette.current == token) {
            palette.current = null
        }
    }
}
