/*
 * On disposal, removes this estimate function from the scroll state's estimates, doing nothing
 * when either is null.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

private class BernLazyGridDisposable(
    private val scroll: BernScrollState?,
    private val estimate: (Any) -> Rect,
) : DisposableEffectResult {
    override fun dispose() {
        scroll?.estimates?.remove(estimate)
    }
}
