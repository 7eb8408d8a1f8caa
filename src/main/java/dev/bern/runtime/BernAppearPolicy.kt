package dev.bern.runtime

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Stacks all children at the top-left corner and sizes the layout to the
// widest and tallest child.
internal object BernAppearPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Each child gets the parent's constraints unchanged.
        val placeables = measurables.map { it.measure(constraints) }
        // With no children the layout is 0 by 0.
        val width = placeables.maxOfOrNull { it.width } ?: 0
        val height = placeables.maxOfOrNull { it.height } ?: 0
        return layout(width, height) {
            // Later children are placed over earlier ones.
            placeables.forEach { it.place(0, 0) }
        }
    }
}
