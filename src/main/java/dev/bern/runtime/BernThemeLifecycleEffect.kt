/*
 * Disposal unregisters the observer from the lifecycle, so it receives no further lifecycle events
 * after the effect leaves composition.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class BernThemeLifecycleEffect(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
