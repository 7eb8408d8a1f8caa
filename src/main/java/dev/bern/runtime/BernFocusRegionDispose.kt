/*
 * On disposal, removes the region from the registry's regions, and does nothing when the registry
 * or its regions is null.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

internal class BernFocusRegionDispose(
    private val registry: BernEditingRegions?,
    private val region: BernEditingRegion,
) : DisposableEffectResult {
    override fun dispose() { registry?.regions?.remove(region) }
}
