package dev.bern.runtime

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max

/**
 * Stacks its children vertically; each row is at least [height] tall, gets
 * [x] of horizontal inset and [y] of vertical padding, and its child is
 * centred vertically inside the row.
 */
@Composable
private fun BernRowsLayout(height: Dp?, x: Dp, y: Dp, content: @Composable () -> Unit) {
    // Keyed on the three sizes so a changed inset or minimum height builds a new policy instead of
    // measuring with stale values.
    val measurePolicy = remember(x, y, height) {
        MeasurePolicy { measurables, constraints ->
            val xPx = x.roundToPx()
            val yPx = y.roundToPx()
            val heightPx = height?.roundToPx() ?: 0
            // Clamped at zero so insets wider than the available width never give negative
            // constraints; e.g. maxWidth 300 px with x of 16 px leaves 268 px.
            val contentWidth = max(0, constraints.maxWidth - xPx * 2)
            // Unbounded height lets each child take its natural height, which then sets its row
            // height.
            val childConstraints = Constraints(
                minWidth = 0,
                maxWidth = contentWidth,
                minHeight = 0,
                maxHeight = Constraints.Infinity,
            )
            val placeables = measurables.map { it.measure(childConstraints) }
            // Rows never fall below heightPx; e.g. heightPx 48, yPx 8: a 20 px child gets a 48 px
            // row, a 40 px child a 56 px row.
            val rowHeights = placeables.map { placeable ->
                max(heightPx, placeable.height + yPx * 2)
            }
            val totalHeight = rowHeights.sum()
            layout(constraints.maxWidth, totalHeight) {
                var y0 = 0
                placeables.forEachIndexed { index, placeable ->
                    val rowHeight = rowHeights[index]
                    // Integer division rounds an odd leftover down; e.g. a 20 px child in a 48 px
                    // row sits 14 px below the row top.
                    placeable.place(xPx, y0 + (rowHeight - placeable.height) / 2)
                    y0 += rowHeight
                }
            }
        }
    }
    Layout(
        content = content,
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

/**
 * Composition local that carries the [BernPaletteState] of the current scope.
 */
val LocalBernSearchPalette: ProvidableCompositionLocal<BernPaletteState> =
    compositionLocalOf { BernPaletteState() }

/**
 * Search palette: a search icon button that opens the palette in a dialog.
 *
 * The palette registers itself with [BernSearchPalettes] under [target] so it
 * can be opened from outside, and is exposed as a "search" control.
 *
 * @param target      stable target identifier, also used as the test tag
 * @param text        current input value
 * @param onText      called on text change
 * @param prompt      label of the control and description of the icon
 * @param panelPrompt prompt shown inside the open palette
 * @param width       width of the open palette
 * @param height      height of the open palette
 * @param submit      optional submit action
 * @param results     results content of the open palette
 */
@Composable
fun BernSearchPalette(
    target: String,
    text: String,
    onText: (String) -> Unit,
    prompt: String,
    panelPrompt: String,
    width: Dp,
    height: Dp,
    submit: (() -> Unit)?,
    results: @Composable ColumnScope.() -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // One remembered lambda keeps its identity across recompositions, so the effect is not
    // restarted and unregister receives the same instance that was registered.
    val openPalette: () -> Unit = remember { { open = true } }
    DisposableEffect(target, openPalette) {
        BernSearchPalettes.register(target, openPalette)
        onDispose { BernSearchPalettes.unregister(target, openPalette) }
    }
    // Reported value of the control; prefixed while the palette is open.
    val value: () -> String = remember(text) { { if (open) "open: $text" else text } }
    BernControl(
        target,
        "search",
        prompt,
        actions = BernControlActions(
            click = openPalette,
            setText = onText,
            submit = submit,
            value = value,
            open = openPalette,
        ),
    )
    IconButton(onClick = openPalette, modifier = Modifier.testTag(target)) {
        Icon(Icons.Filled.Search, contentDescription = prompt)
    }
    // The dialog is only composed while open; closing removes it.
    if (!open) return

    // Compact windows get a full-screen palette drawn behind the system bars; others get the fixed
    // width and height.
    val compact = LocalBernWindow.current.compact
    Dialog(
        onDismissRequest = remember { { open = false } },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = !compact),
    ) {
        Surface(
            modifier = if (compact) Modifier.fillMaxSize() else Modifier.size(width, height),
        ) {
            Column {
                // The search key runs submit, if any, then closes the palette; dismissing the
                // dialog closes it without submitting.
                OutlinedTextField(
                    value = text,
                    onValueChange = onText,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(panelPrompt) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        submit?.invoke()
                        open = false
                    }),
                )
                results()
            }
        }
    }
}
