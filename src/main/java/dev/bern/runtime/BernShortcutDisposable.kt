/*
 * Removes its token from BernShortcuts when the effect is disposed.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernShortcutDisposable(private val token: Any) : DisposableEffectResult {
    override fun dispose() = BernShortcuts.remove(token)
}
