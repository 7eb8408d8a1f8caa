/*
 * File-private mutable holder for layout coordinates, column count, cell and spacing sizes, item
 * keys and starts.
 */
package dev.bern.runtime

import androidx.compose.ui.layout.LayoutCoordinates

private class BernLazyGeometry {
    var coordinates: LayoutCoordinates? = null
    var columns = 1
    var cell = 0
    var spacing = 0
    var rowSpacing = 0
    var keys: List<Any> = emptyList()
    var starts = IntArray(1)
}
