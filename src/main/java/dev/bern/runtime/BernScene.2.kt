package dev.bern.runtime

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * A styled `Box`: applies the style's rounded corners, shadow and background,
 * provides the style's foreground as content colour, and blocks input when `enabled = false`.
 */
@Composable
fun BernStack(
    modifier: Modifier,
    alignment: Alignment,
    style: BernStyle? = null,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = bernPalette()
    val corner = style?.corner
    // With no corner, nothing is clipped and the shadow uses a plain rectangle.
    val shape = if (style != null && corner != null) RoundedCornerShape(corner.dp) else null

    // The style's `shadowRadius` (dp) renders as a black drop shadow in the same shape,
    // with ambient and spot colours both set from `shadowOpacity`.
    val shadowRadius = style?.base?.shadowRadius
    val elevation = if (style != null && shadowRadius != null) shadowRadius else 0.0
    // A missing, zero or negative `shadowRadius` adds no shadow modifier at all.
    val elevatedModifier = if (elevation > 0.0) {
        val shadowOpacity = style?.base?.shadowOpacity
        // Without a `shadowOpacity`, the shadow is 20% black (alpha 0.2).
        val alpha = if (style != null && shadowOpacity != null) shadowOpacity else 0.2
        val shadowColor = Color.Black.copy(alpha = alpha.toFloat())
        // Here `clip = false`, so any clipping comes only from the separate `clip` below.
        modifier.shadow(
            elevation = elevation.dp,
            shape = shape ?: RectangleShape,
            clip = false,
            ambientColor = shadowColor,
            spotColor = shadowColor,
        )
    } else {
        modifier
    }
    // Clip to the shape *before* filling, so the background hugs its corners.
    var styled = if (shape != null) elevatedModifier.clip(shape) else elevatedModifier
    if (style != null) {
        val bg = style.base?.background
        if (bg != null) styled = styled.background(palette.color(bg))
    }

    val fg = style?.base?.foreground
    // When this is null, the children keep the surrounding content colour.
    val contentTint: Color? = if (style != null && fg != null) palette.color(fg) else null

    Box(modifier = styled, contentAlignment = alignment) {
        if (contentTint != null) {
            CompositionLocalProvider(LocalContentColor provides contentTint) { content() }
        } else {
            content()
        }
        if (!enabled) {
            // Declared after the content, so this overlay sits on top and consumes every pointer
            // event before the children see it. The loop only ends when the overlay leaves
            // composition, for example when `enabled` turns true.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}
