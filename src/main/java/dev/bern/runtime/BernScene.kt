package dev.bern.runtime

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.min

val LocalBernTextShadow = staticCompositionLocalOf<Shadow?> { null }
val LocalBernFlex = staticCompositionLocalOf<Any?> { null }
private val LocalBernSceneRoom = compositionLocalOf { BernSceneRoom() }
private val LocalBernFormRows = staticCompositionLocalOf<BernRows?> { null }
private val LocalBernInRows = staticCompositionLocalOf { false }

// When several values are merged, the topmost one wins.
private val BernHeadingTop: HorizontalAlignmentLine =
    HorizontalAlignmentLine(::min)
private val LocalBernSearchPalette = compositionLocalOf { BernPaletteState() }

/**
 * Unknown names fall back to W400.
 */
private fun bernWeight(name: String): FontWeight = when (name) {
    "ultralight" -> FontWeight.W100; "thin" -> FontWeight.W200; "light" -> FontWeight.W300
    "medium" -> FontWeight.W500; "semibold" -> FontWeight.W600
    "bold" -> FontWeight.W700; "heavy" -> FontWeight.W800; "black" -> FontWeight.W900
    else -> FontWeight.W400
}

// Takes up the remaining space of the enclosing Column or Row, if allowed for that axis.
@Composable
fun Modifier.bernFlexible(column: Boolean = true, row: Boolean = true): Modifier {
    // Weight applies only when the provided value is a ColumnScope or RowScope; anything else
    // leaves the modifier unchanged.
    val scope = LocalBernFlex.current
    return when (scope) {
        is ColumnScope -> if (column) with(scope) { weight(1f) } else this
        is RowScope -> if (row) with(scope) { weight(1f) } else this
        else -> this
    }
}

/**
 * Steps run in order, so a later override wins: base style, table entry, size, line height,
 * shadow.
 */
@Composable
fun bernTextStyle(style: String, size: Float? = null, lineHeight: Float? = null): TextStyle {
    val t = MaterialTheme.typography
    var s = when (style) {
        "large_title" -> t.headlineLarge; "title" -> t.headlineSmall
        "title2" -> t.titleLarge; "title3" -> t.titleMedium; "headline" -> t.titleSmall
        "callout" -> t.bodyMedium
        "subheadline" -> t.bodyMedium; "footnote" -> t.bodySmall; "caption" -> t.labelMedium
        "caption2" -> t.labelSmall; "control" -> t.labelLarge
        "code" -> t.bodyMedium.copy(fontFamily = FontFamily.Monospace)
        else -> t.bodyLarge
    }
    val tw = BernTypography.styles[style]
    if (tw != null) {
        s = s.copy(fontWeight = bernWeight(tw.first))
        val tracking = tw.second
        // When the entry's second value is present it replaces the font size, and letter spacing
        // and line height are reset so the theme's values for the old size are not kept.
        if (tracking != null) s = s.copy(fontSize = tracking.sp, letterSpacing = 0f.sp, lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified)
    }
    // An explicit size overrides any size above and clears line height for the same reason, unless
    // lineHeight is given below.
    if (size != null) s = s.copy(fontSize = size.sp, lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified)
    val lh = lineHeight
    if (lh != null) {
        // Centres the text in the line box and keeps the extra space at the top and bottom of the
        // paragraph.
        s = s.copy(lineHeight = lh.sp, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))
    }
    val sh = LocalBernTextShadow.current
    if (sh != null) s = s.copy(shadow = sh)
    return s
}

@Composable
internal fun BernText(text: String, style: TextStyle, color: Color, lines: Int? = null) {
    val l = lines
    // Without a line limit the text is clipped, never ellipsized.
    Text(text, color = color, style = style,
        overflow = if (l != null) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = l ?: Int.MAX_VALUE)
}

internal fun TextStyle.bernBold(on: Boolean): TextStyle =
    if (on) copy(fontWeight = FontWeight.Bold) else this

fun bernOptionName(value: Any?): String =
    when (value) {
        // Null gives an empty string.
        null -> ""
        is Enum<*> -> value.name
        else -> value.toString()
    }

@Composable
internal fun BernReduceMotion(on: Boolean) {
    val id = remember { Any() }
    // Reports the current flag after every successful composition. The remembered object is this
    // call's identity across recompositions.
    SideEffect { BernMotionState.set(id, on) }
    // Leaving composition clears this call's flag.
    DisposableEffect(id) { onDispose { BernMotionState.set(id, false) } }
}
