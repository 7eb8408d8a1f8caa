package dev.bern.runtime

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize
import kotlin.math.abs

/**
 * A scroller's reported geometry plus a scroll destination. Each item reports its
 * own bounds, and a target's rest offset is then derived from that measured rect.
 */
class BernScrollState(
    val horizontal: Boolean,
    val center: Boolean,
    /** Where an item lands in the viewport, as a fraction of the free space
     * (0 start ... 1 end) — used when the target is not `center`. */
    val anchor: Float = 0f,
) {
    val scroll = ScrollState(0)
    var viewport by mutableStateOf(Rect.Zero)
    val items = mutableStateMapOf<Any, Rect>()
    /** Extent along the scroll axis of the largest item ever reported. */
    var largest by mutableStateOf(0f)
    /** Whether a scroll is currently in motion. */
    var scrolling by mutableStateOf(false)
    /** Whether the scroller has been placed. */
    var placed by mutableStateOf(false)
    /**
     * The last item arrived at, and a counter that bumps on each arrival — even
     * when the same item arrives again, so a repeat arrival is still observable.
     */
    var arrived by mutableStateOf<Any?>(null)
    var arrivals by mutableStateOf(0)
    /** Estimates of an item's bounds, consulted by [offset] when the item has no
     *  measured rect. */
    val estimates = mutableListOf<(Any) -> Rect?>()

    var content: LayoutCoordinates? = null

    /**
     * Records an item's bounds relative to [content]; ignored while either is detached.
     */
    fun report(key: Any, item: LayoutCoordinates) {
        // Bounds are taken relative to content, and [offset] uses them directly as scroll
        // positions, so both ends must be attached.
        val origin = content?.takeIf { it.isAttached } ?: return
        if (!item.isAttached) return
        val bounds = Rect(
            offset = origin.localPositionOf(item, Offset.Zero),
            size = item.size.toSize(),
        )
        // Writes only when the bounds change, so a layout pass that re-reports the same rect
        // doesn't invalidate readers of the map.
        if (items[key] != bounds) items[key] = bounds
        val extent = extent(bounds)
        // This only ever grows. Removing or shrinking an item never lowers it.
        if (extent > largest) largest = extent
    }

    fun known(key: Any): Boolean = key in items

    /** The scroll offset that lands `key` on the anchor, from its measured bounds or
     *  else the first estimate that knows it. Null when there is neither. */
    fun offset(key: Any): Float? {
        val bounds = items[key]
            ?: estimates.firstNotNullOfOrNull { it(key) }
            ?: return null
        // Example: an item at 1000 and 200 tall, in an 800 viewport, centered: 1000 - (800 - 200)
        // * 0.5 = 700. The clamp keeps items near either end within the scroll range.
        return (start(bounds) - (length - extent(bounds)) * fraction).coerceIn(0f, scroll.maxValue.toFloat())
    }

    /** The item whose rest offset, clamped as in [offset], is nearest `offset`. */
    fun nearest(offset: Float = scroll.value.toFloat()): Any? = items.minByOrNull {
        abs((start(it.value) - (length - extent(it.value)) * fraction).coerceIn(0f, scroll.maxValue.toFloat()) - offset)
    }?.key

    /** Records an arrival at `key`. */
    fun arrive(key: Any) {
        arrived = key
        arrivals += 1
    }

    private fun extent(rect: Rect): Float = if (horizontal) rect.width else rect.height
    private fun start(rect: Rect): Float = along(rect)
    private fun along(rect: Rect): Float = if (horizontal) rect.left else rect.top
    private val length: Float get() = if (horizontal) viewport.width else viewport.height
    private val fraction: Float get() = if (center) 0.5f else anchor
}
