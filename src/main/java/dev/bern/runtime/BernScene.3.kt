package dev.bern.runtime

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

// The scene room that positioned content may bleed into; cleared again for nested content.
private val LocalBernSceneRoom: ProvidableCompositionLocal<BernSceneRoom?> = compositionLocalOf { null }

// Places its content at the given position and size, widened on each side that touches
// the scene room's edge when bleeding is on.
@Suppress("FunctionName")
@Composable
fun BernPositioned(
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    bleed: BernBleed? = null,
    content: @Composable () -> Unit,
) {
    // Without a bleed that is on, every side stays 0.dp.
    val room = LocalBernSceneRoom.current?.takeIf { bleed != null && bleed.on }
    // A half-dp tolerance still counts rounded positions as touching an edge.
    val edge = 0.5.dp
    val left = room?.takeIf { bleed != null && bleed.x <= edge }?.x ?: 0.dp
    val bleedLeft = bernBleedSide(left, bleed?.motion)
    val right = room?.takeIf { bleed != null && bleed.x + bleed.width >= it.width - edge }?.x ?: 0.dp
    val bleedRight = bernBleedSide(right, bleed?.motion)
    val top = room?.takeIf { bleed != null && bleed.y <= edge }?.y ?: 0.dp
    val bleedTop = bernBleedSide(top, bleed?.motion)
    val bottom = room?.takeIf { bleed != null && bleed.y + bleed.height >= it.height - edge }?.y ?: 0.dp
    val bleedBottom = bernBleedSide(bottom, bleed?.motion)
    val measurePolicy = remember(x, y, width, height, bleedLeft, bleedRight, bleedTop, bleedBottom) {
        MeasurePolicy { measurables, constraints ->
            val outerWidth = (width + bleedLeft + bleedRight).roundToPx().coerceAtLeast(0)
            val outerHeight = (height + bleedTop + bleedBottom).roundToPx().coerceAtLeast(0)
            // The origin moves left and up by the bleed so the content grows outward past its box.
            // For example, x = 10dp with bleedLeft = 4dp places it at 6dp.
            val outerX = (x - bleedLeft).roundToPx()
            val outerY = (y - bleedTop).roundToPx()
            // Fixed constraints force the content to the exact widened size.
            val placeable = measurables.first().measure(
                Constraints.fixed(outerWidth, outerHeight),
            )

            // Bounded constraints take the full maximum. When unbounded, the size reaches the
            // content's far edge, clamped at zero.
            layout(
                width = if (constraints.hasBoundedWidth) constraints.maxWidth
                else max(0, outerWidth + outerX),
                height = if (constraints.hasBoundedHeight) constraints.maxHeight
                else max(0, outerHeight + outerY),
            ) {
                placeable.place(outerX, outerY)
            }
        }
    }

    Layout(
        modifier = Modifier,
        measurePolicy = measurePolicy,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Nested positioned content sees no room, so it never bleeds against this scene's
            // edges.
            CompositionLocalProvider(LocalBernSceneRoom provides null) {
                content()
            }
        }
    }
}
