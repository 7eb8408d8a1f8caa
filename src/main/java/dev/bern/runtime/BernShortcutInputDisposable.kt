package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

/**
 * take must be the exact installed lambda, since the check is by reference.
 */
private class BernShortcutInputDisposable(private val take: (KeyInputResult) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Only release the slot this instance still owns: a hand-over to a newer
        // recorder must survive this instance's disposal.
        if (BernShortcuts.recorder === take) BernShortcuts.recorder = null
    }
}
