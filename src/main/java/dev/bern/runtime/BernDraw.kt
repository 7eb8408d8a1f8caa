/*
 * Paints three kinds of primitives into a Compose DrawScope: boxes or ellipses with an optional
 * fading fill and dashed outline, a line or area chart scaled to the draw area, and repeating
 * colour bands with an optional diagonal overlay. Every length arrives in design dp and is turned
 * into pixels through the scope's density, and every colour is resolved through the palette. The
 * object holds no state, so the calls can come in any order. Only the band pattern changes the
 * canvas state, and it saves and restores that state around its work.
 */
package dev.bern.runtime

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Shared drawing primitives.
 *
 * Each takes raw, primitive values. All sizes are design dp.
 */
internal object BernDraw {

    fun shape(
        scope: DrawScope,
        palette: BernPalette,
        kind: String,
        x: Double, y: Double, width: Double?, height: Double?, corner: Double,
        fill: BernColor?, stroke: BernColor?, strokeWidth: Double, opacity: Double,
        fade: String? = null, dash: Double? = null, dashGap: Double? = null,
    ) {
        val left = scope.run { x.dp.toPx() }
        val top = scope.run { y.dp.toPx() }
        // A null width stretches the box to the scope's right edge rather than sizing it from the
        // left. For example, x=10 with a null width on a 300px scope gives right=300. A null
        // height does the same at the bottom.
        val right = if (width != null) scope.run { width.dp.toPx() } + left else scope.size.width
        val bottom = if (height != null) scope.run { height.dp.toPx() } + top else scope.size.height
        val rect = Rect(left, top, right, bottom)
        // A capsule's radius is half its shorter side, so a 100x40px rect gets 20px. Only
        // "rounded" uses the corner argument.
        val cornerPx: Float = when (kind) {
            "rounded" -> scope.run { corner.dp.toPx() }
            "capsule" -> min(rect.width, rect.height) / 2f
            else -> 0f // "rect" and unknown kinds draw as plain rectangles
        }
        val alpha = opacity.toFloat()
        // The fill is drawn when a fill colour is given, and also when neither colour is given, in
        // which case it falls back to the fill.strong role. A shape with only a stroke gets no
        // fill.
        if (fill != null || stroke == null) {
            val solid = palette.color(fill ?: BernColor.Role("fill.strong"))
            if (fade != null) {
                // A fill that fades out in the given direction: opaque at one edge, clear at the other.
                val (start, end) = when (fade) {
                    "right" -> rect.centerLeft to rect.centerRight
                    "left" -> rect.centerRight to rect.centerLeft
                    "up" -> rect.bottomCenter to rect.topCenter
                    else -> rect.topCenter to rect.bottomCenter     // "down" and default
                }
                // The gradient runs from the solid colour to the same colour at zero alpha. The
                // opacity argument is then applied on top through alpha.
                val brush = Brush.linearGradient(
                    colors = listOf(solid, solid.copy(alpha = 0f)),
                    start = start, end = end,
                )
                if (kind == "ellipse") scope.drawOval(brush, topLeft = rect.topLeft, size = rect.size, alpha = alpha)
                else scope.drawRoundRect(brush, topLeft = rect.topLeft, size = rect.size,
                    cornerRadius = CornerRadius(cornerPx), alpha = alpha)
            } else if (kind == "ellipse") {
                scope.drawOval(solid, topLeft = rect.topLeft, size = rect.size, alpha = alpha)
            } else {
                scope.drawRoundRect(solid, topLeft = rect.topLeft, size = rect.size,
                    cornerRadius = CornerRadius(cornerPx), alpha = alpha)
            }
        }
        if (stroke != null) {
            // Dashing happens only when dash is set. A missing dashGap reuses the dash length, so
            // dash=4 gives 4dp on and 4dp off.
            val pathEffect = dash?.let {
                PathEffect.dashPathEffect(
                    floatArrayOf(scope.run { it.dp.toPx() }, scope.run { (dashGap ?: it).dp.toPx() }),
                    0f,
                )
            }
            val strokeStyle = Stroke(width = scope.run { strokeWidth.dp.toPx() }, pathEffect = pathEffect)
            if (kind == "ellipse") {
                scope.drawOval(palette.color(stroke), topLeft = rect.topLeft, size = rect.size, alpha = alpha, style = strokeStyle)
            } else {
                scope.drawRoundRect(palette.color(stroke), topLeft = rect.topLeft, size = rect.size,
                    cornerRadius = CornerRadius(cornerPx), style = strokeStyle, alpha = alpha)
            }
        }
    }

    /** Open polyline readout across the given values, baseline at the bottom. */
    fun series(
        scope: DrawScope,
        palette: BernPalette,
        values: List<Double>,
        max: Double?,
        area: Boolean,
        fill: BernColor?,
        stroke: BernColor?,
        strokeWidth: Double,
        opacity: Double,
    ) {
        if (values.isEmpty()) return
        // The scale top is the explicit max, or else the largest value. A zero or negative top
        // becomes 1.0, so the division below never divides by zero; for example, values [0, -2]
        // with no max scale against 1.0.
        val top = max ?: values.maxOrNull() ?: 1.0
        val ceiling = if (top > 0) top else 1.0
        // With n values the points are spread edge to edge: 5 values on 400px land at x=0, 100,
        // 200, 300, 400. A single value sits at the horizontal centre.
        val stepX = if (values.size > 1) scope.size.width / (values.size - 1) else 0f
        val points = values.mapIndexed { i, v ->
            val px = if (values.size > 1) stepX * i else scope.size.width / 2f
            // Each value is clamped to 0..1 of the ceiling and measured up from the bottom. For
            // example, v=5 with a ceiling of 10 on a height of 200 gives py=100. Values above the
            // ceiling pin to the top and negatives pin to the baseline.
            val py = scope.size.height - scope.size.height * (v / ceiling).coerceIn(0.0, 1.0).toFloat()
            Offset(px, py)
        }
        val alpha = opacity.toFloat()
        val linePath = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (p in points.drop(1)) lineTo(p.x, p.y)
        }
        if (area) {
            // The line is closed down to the baseline under the last and first points, which forms
            // the filled region under the curve.
            val fillPath = Path().apply {
                addPath(linePath)
                lineTo(points.last().x, scope.size.height)
                lineTo(points.first().x, scope.size.height)
                close()
            }
            // The area fill defaults to the accent role. The outline is drawn over it only when a
            // stroke is given, whereas the line-only branch always draws its line, again falling
            // back to accent.
            scope.drawPath(fillPath, palette.color(fill ?: BernColor.Role("accent")), alpha = alpha)
            if (stroke != null) {
                scope.drawPath(linePath, palette.color(stroke), alpha = alpha,
                    style = Stroke(width = scope.run { strokeWidth.dp.toPx() },
                        cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        } else {
            scope.drawPath(linePath, palette.color(stroke ?: BernColor.Role("accent")), alpha = alpha,
                style = Stroke(width = scope.run { strokeWidth.dp.toPx() },
                    cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }

    /** Repeating pattern bands, vertical then horizontal, clipped to the draw area. */
    fun pattern(scope: DrawScope, palette: BernPalette, pattern: BernPatternDef, opacity: Double) {
        // Negative widths count as zero. If no band is positive the function returns at once,
        // since the cursor would otherwise never advance and the loops below would not end.
        val totalWidth = pattern.bands.sumOf { max(it.width, 0.0) }
        if (totalWidth <= 0.0) return
        val alpha = opacity.toFloat()
        val w = scope.size.width
        val h = scope.size.height
        // The draw context size is kept here and written back in the finally block, together with
        // the canvas restore.
        val clip = scope.drawContext.size
        scope.drawContext.canvas.save()
        try {
            scope.drawContext.transform.clipRect(0f, 0f, w, h, ClipOp.Intersect)
            // Vertical stripes are laid across the width first, then horizontal stripes across the
            // height over them, so the two sets cross.
            for (vertical in listOf(true, false)) {
                val extent = if (vertical) w else h
                var cursor = 0f
                // The band list repeats until the cursor passes the edge. The inner break stops
                // partway through the list once the edge is reached.
                while (cursor < extent) {
                    for (band in pattern.bands) {
                        if (band.width <= 0) continue
                        val size = scope.run { band.width.toFloat().dp.toPx() }
                        // A band with no colour leaves a gap but still advances the cursor.
                        band.color?.let { bandColor ->
                            val tint = palette.color(bandColor).copy(alpha = band.opacity.toFloat())
                            if (vertical) {
                                scope.drawRect(tint, topLeft = Offset(cursor, 0f),
                                    size = Size(size, h), alpha = alpha)
                            } else {
                                scope.drawRect(tint, topLeft = Offset(0f, cursor),
                                    size = Size(w, size), alpha = alpha)
                            }
                        }
                        cursor += size
                        if (cursor >= extent) break
                    }
                }
            }
            // Twill: faint diagonal lines over the bands.
            if (pattern.twill) {
                val weave = palette.role("text.primary").copy(alpha = 0.05f)
                val step = scope.run { 3f.dp.toPx() }
                // Each line rises at 45 degrees from (d, h) to (d+h, 0). Starting at -h makes the
                // first lines cover the bottom-left corner, and the loop ends once a line's start
                // x reaches the right edge.
                var d = -h
                while (d < w) {
                    scope.drawLine(weave, start = Offset(d, h), end = Offset(d + h, 0f),
                        strokeWidth = scope.run { 0.5f.dp.toPx() }, alpha = alpha)
                    d += step
                }
            }
        } finally {
            // Restoring the canvas removes the clip set above, even if drawing threw.
            scope.drawContext.canvas.restore()
            scope.drawContext.size = clip
        }
    }
}
