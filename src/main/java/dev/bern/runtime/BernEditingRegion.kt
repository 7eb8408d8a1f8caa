/*
 * Holds one editing area's bounds, its editor set and dismiss callback.
 */
package dev.bern.runtime

import androidx.compose.ui.geometry.Rect

internal class BernEditingRegion {
    var bounds: Rect = Rect.Zero
    val editors = mutableSetOf<Any>()
    var dismiss: () -> Unit = {}
}
