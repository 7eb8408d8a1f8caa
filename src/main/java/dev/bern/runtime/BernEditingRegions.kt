package dev.bern.runtime

import androidx.compose.ui.geometry.Offset

/// Tracks which drawn rows a live field is currently editing
/// and how to end that edit cleanly.
internal class BernEditingRegions {
    val regions = mutableListOf<BernEditingRegion>()
    var origin: Offset = Offset.Zero
}
