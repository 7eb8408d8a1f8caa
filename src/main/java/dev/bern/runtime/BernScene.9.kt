package dev.bern.runtime

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Outside a provider this yields a fresh default state; inside the dialog it is overridden with
 * the remembered palette.
 */
private val LocalBernSearchPalette: ProvidableCompositionLocal<BernPaletteState> =
    compositionLocalOf { defaultBernPaletteState() }

/**
 * Keys go to the palette first; only an unconsumed Escape KeyDown closes the dialog. Escape KeyUp
 * and all other keys return false, so they keep propagating.
 */
private fun paletteKeyHandler(
    palette: BernPaletteState,
    onDismiss: () -> Unit,
    expanded: MutableState<Boolean>
) = { event: androidx.compose.ui.input.key.KeyEvent ->
    if (palette.onKey(event)){
        true
    }else if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown && event.key == androidx.compose.ui.input.key.Key.Escape) {
        onDismiss()
        expanded.value = false
        true
    } else {
        false
    }
}

// Dialog body of the search palette: sized surface, key handling, and focus on first composition.
@Composable
private fun BernSearchPaletteDialogContent(
    fullScreen: Boolean,
    visibleState: MutableState<Boolean>,
    width: Dp,
    height: Dp,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String
) {
    // Remembered so palette state survives recomposition; its callback hides the dialog through
    // visibleState.
    val palette = remember { BernPaletteState { setPaletteVisible(visibleState, false) } }
    val focusRequester = remember { FocusRequester() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = if (fullScreen) Alignment.TopCenter else Alignment.Center
    ) {
        // Keep a 32dp margin to the available space when not full screen.
        val sizeModifier = if (fullScreen) {
            Modifier.fillMaxSize()
        } else {
            // Width 600dp in a 400dp box gives 368dp. Coercing to 0 keeps the size non-negative
            // when less than 32dp is available.
            Modifier.size(
                min(width.value, (maxWidth - 32.dp).value).coerceAtLeast(0f).dp,
                min(height.value, (maxHeight - 32.dp).value).coerceAtLeast(0f).dp
            )
        }
        // Rebuilt only when onDismiss changes, so the preview handler keeps the current dismiss
        // callback.
        val keyHandler = remember(onDismiss) { paletteKeyHandler(palette, onDismiss, visibleState) }
        Surface(
            modifier = sizeModifier.onPreviewKeyEvent(keyHandler),
            shape = if (fullScreen) RectangleShape else AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
            shadowElevation = if (fullScreen) 0.dp else 8.dp
        ) {
            CompositionLocalProvider(LocalBernSearchPalette provides palette) {
                BernSearchPaletteBody(
                    fullScreen,
                    content,
                    onDismiss,
                    focusRequester,
                    query,
                    onQueryChange,
                    palette,
                    placeholder,
                    visibleState
                )
            }
        }
    }
    // Runs once after the first composition, so the body has received focusRequester before focus
    // is requested.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
