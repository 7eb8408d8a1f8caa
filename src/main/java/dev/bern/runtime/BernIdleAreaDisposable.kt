/*
 * On disposal, drops the key from both the window's idle-area and hovered maps.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

private class BernIdleAreaDisposable(
    private val window: BernWindowContext,
    private val key: Any,
) : DisposableEffectResult {
    override fun dispose() {
        window.idleAreas.remove(key)
        window.idleAreasHovered.remove(key)
    }
}
