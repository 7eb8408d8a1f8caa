package dev.bern.runtime

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// ===========================================================================
// Stateful layout
// ===========================================================================

/**
 * **Accordion** — N cells share the width; the `selected` cell opens while
 * the others collapse to a clipped [collapsedWidth] tab, with [gap] between cells.
 * Each cell's width follows an animated weight that moves between 0 and 1.
 */
@Composable
fun BernAccordion(
    count: Int,
    selected: Int,
    collapsedWidth: Dp,
    gap: Dp,
    height: Dp?,
    corner: Dp,
    motion: BernMotion,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val n = count.coerceAtLeast(0)
    val sel = selected.coerceIn(0, maxOf(0, n - 1))
    val reduce = bernReduceMotion()
    // Initial values already match the selection, so the first frame shows no animation. A new
    // count replaces every animator.
    val weights = remember(n) { List(n) { i -> Animatable(if (i == sel) 1f else 0f) } }
    LaunchedEffect(sel, n) {
        weights.forEachIndexed { i, a ->
            launch { bernAccordionStep(motion, reduce, a, if (i == sel) 1f else 0f) }
        }
    }
    val modifierWithHeight =
        if (height == null) modifier.fillMaxSize() else modifier.fillMaxWidth().height(height)
    val shape = RoundedCornerShape(corner)

    Layout(content, modifierWithHeight, remember(height, gap, collapsedWidth, weights, shape) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.toPx()
            val columnCount = measurables.size
            // Without an explicit height and with unbounded constraints, fall back to 560dp.
            val showHeight = constraints.constrainHeight(
                height?.roundToPx() ?: if (constraints.hasBoundedHeight) constraints.maxHeight else 560.dp.roundToPx(),
            )
            // Unbounded width sums the tabs and gaps, which leaves flex at 0.
            val overall = if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat()
                          else collapsedWidth.toPx() * columnCount + maxOf(0, columnCount - 1) * gapPx
            val core = maxOf(0f, overall - maxOf(0, columnCount - 1) * gapPx)
            // When space is short, the collapsed tab shrinks to an equal share. Core 100 over 4
            // cells gives base 25 and flex 0.
            val base = if (columnCount > 0) min(collapsedWidth.toPx(), core / columnCount) else 0f
            val flex = maxOf(0f, core - columnCount * base)
            // Width algebra: each cell sits at `base` when shut and yields up to
            // `flex` when open, scaled by its animated weight.
            val rawWidths = (0 until columnCount).map { i ->
                val w = weights.getOrNull(i)?.value ?: 0f
                maxOf(0f, w * flex + base)
            }
            var widths = rawWidths
            val total = widths.sum()
            if (total > 0f) {
                // Weights can sum to something other than 1 mid-animation, so widths are rescaled
                // to fill core exactly. With core 300, base 40, flex 180 and weights 0.5 and 0.3,
                // raw widths 130, 94 and 40 sum to 264 and become about 148, 107 and 45.
                widths = widths.map { it * core / total }
            }
            val placeables = measurables.mapIndexed { i, m ->
                m.measure(Constraints.fixed(widths[i].roundToInt(), showHeight))
            }
            layout(overall.roundToInt(), showHeight) {
                var x = 0f
                placeables.forEachIndexed { i, p ->
                    p.placeWithLayer(x.roundToInt(), 0) { this.shape = shape; clip = true }
                    // x accumulates unrounded widths, so rounding error does not build up across
                    // cells.
                    x += widths[i] + gapPx
                }
            }
        }
    })
}

/** Reads the current value of a marquee's double state. */
private fun bernMarqueeValue(state: MutableDoubleState): Double = state.doubleValue
