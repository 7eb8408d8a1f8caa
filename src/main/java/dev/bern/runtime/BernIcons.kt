package dev.bern.runtime

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Compose icons for the runtime's symbol names, drawn on the same 24-unit grid as
 * [BernOverlaySymbol]. An unknown name gives an empty icon.
 */
object BernIcons {
    private val made = HashMap<String, ImageVector>()

    fun get(name: String): ImageVector = made.getOrPut(name) {
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
            when (name) {
                "play.fill" -> shape(7f, 4f, 20f, 12f, 7f, 20f)
                "pause.fill" -> { shape(6f, 4f, 10f, 4f, 10f, 20f, 6f, 20f); shape(14f, 4f, 18f, 4f, 18f, 20f, 14f, 20f) }
                "speaker.wave.2.fill", "speaker.slash.fill" -> {
                    shape(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f)
                    if (name == "speaker.slash.fill") shape(14f, 9f, 15.5f, 7.5f, 22f, 15f, 20.5f, 16.5f)
                    else { shape(14.5f, 9f, 16f, 9f, 16f, 15f, 14.5f, 15f); shape(18f, 6f, 19.5f, 6f, 19.5f, 18f, 18f, 18f) }
                }
            }
        }.build()
    }

    // A closed polygon through the given x, y pairs.
    private fun PathBuilder.shape(vararg points: Float) {
        moveTo(points[0], points[1])
        for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
        close()
    }
}
