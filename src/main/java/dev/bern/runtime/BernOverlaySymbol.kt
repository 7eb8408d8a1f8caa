/*
 * Draws one named glyph in white, centred in the largest square inside the bounds and scaled from
 * a 24-unit grid. Filled shapes collect in one path painted with the fill paint, strokes in
 * another painted with a round-capped stroke; an unknown name leaves both empty, so nothing is
 * drawn. Alpha and color filter apply to both paints alike.
 */
package dev.bern.runtime

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Vector glyphs for a few symbol names, drawn on a 24-unit grid.
class BernOverlaySymbol(private val symbol: String) : Drawable() {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // In grid units, since the canvas is scaled before drawing: at scale 1.5 the stroke is 3.6
        // px wide.
        strokeWidth = 2.4f
        strokeCap = Paint.Cap.ROUND
    }

    override fun draw(canvas: Canvas) {
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        canvas.save()
        // Bounds 36 wide and 40 tall give size 36, an offset of 0 horizontally and 2 vertically,
        // and a scale of 36 / 24 = 1.5.
        canvas.translate(bounds.left + (bounds.width() - size) / 2f, bounds.top + (bounds.height() - size) / 2f)
        val scale = size / 24f
        canvas.scale(scale, scale)
        val glyph = Path()
        val outline = Path()
        when (symbol) {
            "play.fill" -> triangle(glyph, 7f, 4f, 20f, 12f, 7f, 20f)
            "pause.fill" -> {
                glyph.addRoundRect(RectF(6f, 4f, 10f, 20f), 1f, 1f, Path.Direction.CW)
                glyph.addRoundRect(RectF(14f, 4f, 18f, 20f), 1f, 1f, Path.Direction.CW)
            }
            "forward.fill" -> {
                triangle(glyph, 3f, 5f, 12f, 12f, 3f, 19f)
                triangle(glyph, 12f, 5f, 21f, 12f, 12f, 19f)
            }
            "backward.fill" -> {
                triangle(glyph, 21f, 5f, 12f, 12f, 21f, 19f)
                triangle(glyph, 12f, 5f, 3f, 12f, 12f, 19f)
            }
            "lock.fill", "lock.open.fill" -> {
                // The lock body is a filled rectangle; the shackle is stroked. Closed, both legs
                // meet the body under a half circle over the top; open, the arc turns back over
                // the top from the right leg to a shorter left leg that ends above the body.
                glyph.addRoundRect(RectF(5f, 11f, 19f, 21f), 2f, 2f, Path.Direction.CW)
                if (symbol == "lock.fill") {
                    outline.moveTo(8f, 11f); outline.lineTo(8f, 7f); outline.arcTo(RectF(8f, 3f, 16f, 11f), 180f, 180f); outline.lineTo(16f, 11f)
                } else {
                    outline.moveTo(16f, 11f); outline.lineTo(16f, 5f); outline.arcTo(RectF(8f, 1f, 16f, 9f), 0f, -180f); outline.lineTo(8f, 7f)
                }
            }
            "xmark" -> { outline.moveTo(6f, 6f); outline.lineTo(18f, 18f); outline.moveTo(18f, 6f); outline.lineTo(6f, 18f) }
        }
        canvas.drawPath(glyph, fill)
        canvas.drawPath(outline, stroke)
        canvas.restore()
    }

    /**
     * Each call adds a closed subpath, so two calls build the double triangles of forward and
     * backward in one path.
     */
    private fun triangle(path: Path, ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float) {
        path.moveTo(ax, ay); path.lineTo(bx, by); path.lineTo(cx, cy); path.close()
    }

    override fun setAlpha(alpha: Int) { fill.alpha = alpha; stroke.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter; stroke.colorFilter = colorFilter }
    /**
     * Reported as translucent because the glyph covers only part of its bounds.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
