/*
 * On disposal, calls remove(token) on the editors of every listed region.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

internal class BernEditingFocusDispose(
    private val regions: List<BernEditingRegion>,
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // bernEditingPresses skips regions left with no editors when it picks one to dismiss.
        for (region in regions) region.editors.remove(token)
    }
}
