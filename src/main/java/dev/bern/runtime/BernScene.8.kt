package dev.bern.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Row metrics flow down through composition like measurement: anyone inside form { } can see. */
private val LocalBernFormRows = staticCompositionLocalOf<BernRows?> { null }
private val LocalBernInRows = staticCompositionLocalOf { false }

/**
 * A form section with an optional title above and an optional footer below its content.
 */
@Composable
fun BernSection(
    title: String?,
    footer: String?,
    plain: Boolean = false,
    paddingX: Dp? = null,
    paddingY: Dp? = null,
    content: @Composable () -> Unit,
) {
    // A plain section ignores the enclosing form's row metrics; explicit paddings win over them.
    val parent = LocalBernFormRows.current?.takeUnless { plain }
    // An explicit padding is used before the form's value; both may be null.
    val pad = paddingX ?: parent?.x
    val padY = paddingY ?: parent?.y
    Column(
        modifier = Modifier.fillMaxWidth().then(if (plain) Modifier.bernHeading() else Modifier),
        verticalArrangement = Arrangement.spacedBy(if (plain) 0.dp else 8.dp),
    ) {
        if (title != null) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        // Without any row metrics the content is laid out as a plain column.
        if (plain || pad != null || padY != null || parent?.height != null) {
            // Content can read this flag to know it is laid out by BernRowsLayout rather than the
            // plain column.
            CompositionLocalProvider(LocalBernInRows provides true) {
                // A missing row height stays null, while missing paddings become 0.dp.
                BernRowsLayout(parent?.height, pad ?: 0.dp, padY ?: 0.dp, content)
            }
        } else {
            // This is the same 8.dp-spaced column as the section itself.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                content = { content() },
            )
        }
        footer?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Marks the layout's top edge with the [BernHeadingTop] alignment line. */
private fun Modifier.bernHeading(): Modifier =
    layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        // The heading line sits at 0, the top edge of the measured content, since it is placed at
        // the origin.
        layout(p.width, p.height, mapOf(BernHeadingTop to 0)) { p.place(0, 0) }
    }

/**
 * When several children report this line, the merger keeps the value already recorded, so the
 * first reported top edge wins.
 */
private val BernHeadingTop = HorizontalAlignmentLine(merger = { current, _ -> current })
