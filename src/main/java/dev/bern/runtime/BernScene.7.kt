package dev.bern.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import kotlin.math.min

/**
 * A static local recomposes everything under a provider when its value changes. The default
 * factory is used when no provider exists.
 */
val LocalBernFormRows = staticCompositionLocalOf(::localBernFormRowsDefault)

val LocalBernInRows = staticCompositionLocalOf(::localBernInRowsDefault)

// Marks the top of a heading inside the form's content.
private val BernHeadingTop =
    HorizontalAlignmentLine(merger = ::min)

@Composable
fun BernWatch(value: Any?, action: () -> Unit) {
    // The effect reads the latest action without restarting, so a new lambda alone never re-runs
    // it. Only a changed value, compared by equals, re-runs it, as does the first composition.
    val current by rememberUpdatedState(action)
    LaunchedEffect(value) {
        current()
    }
}

@Composable
fun BernControlGroup(
    label: String?,
    height: Dp?,
    content: @Composable RowScope.() -> Unit,
) {
    // A null height falls back to 40.dp, and a null label leaves contentDescription unset.
    Surface(
        modifier = Modifier
            .height(height ?: 40.dp)
            .semantics { label?.let { contentDescription = it } },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

@Composable
fun BernForm(
    gap: Dp?,
    rows: BernRows,
    content: @Composable ColumnScope.() -> Unit,
) {
    CompositionLocalProvider(LocalBernFormRows provides rows) {
        // Padding sits after verticalScroll, so it scrolls with the content instead of staying
        // fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .bernFormTop(16.dp),
            verticalArrangement = Arrangement.spacedBy(gap ?: 20.dp),
        ) {
            content()
        }
    }
}

// Reserves `top` above the content only when the content reports a non-zero
// BernHeadingTop line; otherwise the content is placed at the very top and the
// reported height is the measured one.
private fun Modifier.bernFormTop(top: Dp): Modifier = layout { measurable, constraints ->
    val hidden = top.roundToPx()
    // Measure with the space for the top inset taken off the constraints.
    val child = measurable.measure(constraints.offset(vertical = -hidden))
    // The inset is dropped only when the line sits at exactly 0. A missing line reads as
    // AlignmentLine.Unspecified, which is non-zero, so it keeps the inset.
    val hiddenTop = if (child[BernHeadingTop] != 0) hidden else 0
    layout(
        constraints.constrainWidth(child.width),
        constraints.constrainHeight(child.height + hiddenTop),
    ) {
        // The child is shifted down by the inset, and the height reported above already includes
        // it.
        child.place(0, hiddenTop)
    }
}
