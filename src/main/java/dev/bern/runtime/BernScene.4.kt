package dev.bern.runtime

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

private val LocalBernTextShadow: ProvidableCompositionLocal<Shadow> = staticCompositionLocalOf { Shadow() }

@Composable
fun BernMarquee(
    duration: Double,
    phase: Double,
    paused: Boolean,
    opacity: Float,
    content: @Composable () -> Unit,
) {
    val reduceMotion = bernReduceMotion()
    var elapsed by remember { mutableDoubleStateOf(0.0) }

    LaunchedEffect(paused, reduceMotion) {
        if (paused || reduceMotion) return@LaunchedEffect
        val startSeconds = elapsed
        // The first frame is the baseline, so a resumed marquee continues from the stored elapsed
        // time instead of jumping.
        val startNanos = withFrameNanos { frameNanos -> frameNanos }
        // Advance the elapsed time on every frame, resuming from where it stopped.
        while (true) {
            withFrameNanos { frameNanos ->
                elapsed = startSeconds + (frameNanos - startNanos) / 1_000_000_000.0
            }
        }
    }

    val density = LocalDensity.current
    val pixel = with(density) { 1.dp.toPx() }
    val shadow = Shadow(color = Color.Black, offset = Offset(0f, pixel), blurRadius = pixel)
    Layout(
        modifier = Modifier
            .clipToBounds()
            .graphicsLayer { alpha = opacity.coerceIn(0f, 1f) },
        content = { CompositionLocalProvider(LocalBernTextShadow provides shadow) { Box(contentAlignment = Alignment.TopStart) { content() } } },
        measurePolicy = remember(duration, phase, reduceMotion) { MeasurePolicy { measurables, raw ->
            // Measure the content with unbounded width so it can scroll past the visible area.
            val content = measurables.first().measure(Constraints(maxHeight = raw.maxHeight))
            // Without a bounded width, the viewport shrinks to the content width.
            val width = if (raw.hasBoundedWidth) raw.maxWidth else content.width
            val height = content.height.coerceIn(raw.minHeight, raw.maxHeight)
            layout(width, height) {
                // Elapsed is read only inside the layer block, so each frame updates the layer
                // without remeasuring.
                content.placeWithLayer(0, 0, 0f) {
                    if (reduceMotion) {
                        translationX = width * 0.28f
                    } else {
                        // Phase is in cycles and is added before wrapping, so duration 10, phase
                        // 0.25 and elapsed 5 give progress 0.75. The max() guards against a zero
                        // duration.
                        val progress = ((phase + elapsed / max(0.001, duration)) % 1.0).toFloat()
                        // Content starts just past the right edge and ends fully past the left.
                        // With width 300, content 500 and progress 0.5, translationX is -100.
                        translationX = width - (width + content.width) * progress
                    }
                }
            }
        } },
    )
}
