/*
 * Supplies the Compose building blocks a Bern scene is drawn with: text styles, styled and
 * positioned boxes, a scaled scene frame, a marquee, an accordion, modals, forms with sections and
 * rows, search fields and palettes, and timers and watchers. Much of the coordination runs through
 * composition locals. BernScaleBox measures the spare room around its fitted frame and provides it
 * as LocalBernSceneRoom, and BernPositioned reads that room to widen edge-touching content, then
 * clears it for its children. BernForm provides row metrics that BernSection turns into a
 * BernRowsLayout. BernMarquee provides a text shadow that bernTextStyle picks up. The search
 * palette registers its opener with BernSearchPalettes for as long as it stays composed.
 */
package dev.bern.runtime

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Read by bernTextStyle as the last step, so any style it builds carries this shadow; null means
 * text is drawn without one. BernMarquee provides a 1dp black shadow here for everything it
 * scrolls.
 */
val LocalBernTextShadow = staticCompositionLocalOf<Shadow?> { null }
/**
 * Typed as Any? so it can hold either a ColumnScope or a RowScope. bernFlexible checks the runtime
 * type and leaves the modifier unchanged for null or any other value.
 */
val LocalBernFlex = staticCompositionLocalOf<Any?> { null }

// When several values are merged, the topmost one wins.
private val BernHeadingTop: HorizontalAlignmentLine =
    HorizontalAlignmentLine(::min)

/**
 * Maps a weight name to a numeric FontWeight, for example "semibold" to W600. Any name not listed,
 * including an empty one, falls back to W400.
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
    // weight(1f) exists only as a member of ColumnScope or RowScope, so the modifier is built
    // inside with(scope). The outer Modifier is still the receiver that weight extends. When the
    // axis flag for the found scope is false, the modifier comes back untouched.
    val scope = LocalBernFlex.current
    return when (scope) {
        is ColumnScope -> if (column) with(scope) { weight(1f) } else this
        is RowScope -> if (row) with(scope) { weight(1f) } else this
        else -> this
    }
}

/**
 * Builds the style in layers, each overriding the last: a Material typography slot chosen by name,
 * then the BernTypography entry's weight and optional size, then the explicit size, then the
 * explicit line height, then the inherited shadow. For example, style "title" with size 20 starts
 * from headlineSmall and ends at 20sp with an unspecified line height.
 */
@Composable
fun bernTextStyle(style: String, size: Float? = null, lineHeight: Float? = null): TextStyle {
    val t = MaterialTheme.typography
    // Style names that are not listed, including an empty name, use bodyLarge. "callout" and
    // "subheadline" both resolve to bodyMedium.
    var s = when (style) {
        "large_title" -> t.headlineLarge; "title" -> t.headlineSmall
        "title2" -> t.titleLarge; "title3" -> t.titleMedium; "headline" -> t.titleSmall
        "callout" -> t.bodyMedium
        "subheadline" -> t.bodyMedium; "footnote" -> t.bodySmall; "caption" -> t.labelMedium
        "caption2" -> t.labelSmall; "control" -> t.labelLarge
        "code" -> t.bodyMedium.copy(fontFamily = FontFamily.Monospace)
        else -> t.bodyLarge
    }
    // An entry is a pair: its first value is a weight name handed to bernWeight, and its second is
    // an optional size in sp.
    val entry = BernTypography.styles[style]
    if (entry != null) {
        s = s.copy(fontWeight = bernWeight(entry.first))
        val fontSize = entry.second
        // Letter spacing is zeroed and line height unset along with the new size, so the theme's
        // spacing and line height for the old size do not carry over.
        if (fontSize != null) s = s.copy(fontSize = fontSize.sp, letterSpacing = 0f.sp, lineHeight = TextUnit.Unspecified)
    }
    // Applied after the typography entry, so an explicit size always wins over the entry's size.
    if (size != null) s = s.copy(fontSize = size.sp, lineHeight = TextUnit.Unspecified)
    if (lineHeight != null) {
        // Center alignment with Trim.None spreads the extra leading evenly above and below each
        // line, and does not trim it from the first or last line.
        s = s.copy(lineHeight = lineHeight.sp, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))
    }
    val shadow = LocalBernTextShadow.current
    // Applied last, so the shadow survives every earlier copy().
    if (shadow != null) s = s.copy(shadow = shadow)
    return s
}

/**
 * With lines == null the text may wrap to any number of lines and is clipped. With a count, it
 * stops at that many lines and ends in an ellipsis.
 */
@Composable
internal fun BernText(text: String, style: TextStyle, color: Color, lines: Int? = null) {
    Text(text, color = color, style = style,
        overflow = if (lines != null) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = lines ?: Int.MAX_VALUE)
}

/**
 * When on is true, sets W700 whatever the previous weight was; when false, returns the same style
 * object.
 */
internal fun TextStyle.bernBold(on: Boolean): TextStyle =
    if (on) copy(fontWeight = FontWeight.Bold) else this

/**
 * null gives an empty string. An enum gives its declared constant name even if toString is
 * overridden. Anything else gives its toString.
 */
fun bernOptionName(value: Any?): String =
    when (value) {
        null -> ""
        is Enum<*> -> value.name
        else -> value.toString()
    }

/**
 * Each call site gets its own identity object as the key into BernMotionState. SideEffect
 * re-reports the flag after every successful recomposition. On leaving the composition the same id
 * is reported as false, so this site stops asking for reduced motion.
 */
@Composable
internal fun BernReduceMotion(on: Boolean) {
    val id = remember { Any() }
    SideEffect { BernMotionState.set(id, on) }
    DisposableEffect(id) { onDispose { BernMotionState.set(id, false) } }
}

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
    // palette.color turns the style's colour values into Compose colours for the background and
    // the content tint below.
    val palette = bernPalette()
    // A shape exists only when the style sets a corner. Without one, nothing is clipped and any
    // shadow is rectangular.
    val shape = style?.corner?.let { RoundedCornerShape(it.dp) }

    // The style's `shadowRadius` (dp) renders as a black drop shadow in the same shape,
    // with ambient and spot colours both set from `shadowOpacity`.
    val elevation = style?.base?.shadowRadius ?: 0.0
    // A shadow is drawn only for a positive radius, and a missing opacity defaults to 0.2. For
    // example, radius 6 with no opacity gives a 6dp shadow in black at alpha 0.2.
    val elevatedModifier = if (elevation > 0.0) {
        val alpha = style?.base?.shadowOpacity ?: 0.2
        val shadowColor = Color.Black.copy(alpha = alpha.toFloat())
        // clip = false keeps the shadow modifier from clipping. Clipping is applied separately
        // just below, so the shadow is laid down before the clip.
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
    style?.base?.background?.let { styled = styled.background(palette.color(it)) }

    // Provided as LocalContentColor, so Text and Icon children that use the default content colour
    // take the style's foreground. With no foreground, the inherited colour stays.
    val contentTint: Color? = style?.base?.foreground?.let { palette.color(it) }

    // The content and the optional blocker are siblings in one Box aligned by the caller's
    // alignment.
    Box(modifier = styled, contentAlignment = alignment) {
        if (contentTint != null) {
            CompositionLocalProvider(LocalContentColor provides contentTint) { content() }
        } else {
            content()
        }
        // Added after the content, so it sits above it and covers the Box's full size. Pointer
        // events land on it, and it consumes every change, so the content receives no taps while
        // disabled.
        if (!enabled) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // The loop only suspends between events. It ends when the
                                // pointerInput modifier leaves, which happens once enabled becomes
                                // true again.
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}


// Places its content at the given position and size, widened on each side that touches
// the scene room's edge when bleeding is on.
@Suppress("FunctionName")
@Composable
fun BernPositioned(
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    bleed: BernBleed? = null,
    content: @Composable () -> Unit,
) {
    // Bleeding needs a bleed spec with on set and an enclosing scene room. Otherwise room is null,
    // every side gets 0dp, and the content sits exactly at x, y, width and height.
    val room = LocalBernSceneRoom.current?.takeIf { bleed != null && bleed.on }
    // Half a dp of tolerance, so a frame at x = 0.3dp still counts as touching the left edge.
    val edge = 0.5.dp
    // The edge test uses the bleed spec's own rectangle, not the x, y, width and height being
    // placed. A touching left side widens by the room's horizontal spare, room.x.
    val left = room?.takeIf { bleed != null && bleed.x <= edge }?.x ?: 0.dp
    val bleedLeft = bernBleedSide(left, bleed?.motion)
    // Right side: the bleed rectangle must reach the room's width. For example, with room width
    // 390dp, a bleed at x 0 and width 390 touches both sides, so left and right each widen by
    // room.x.
    val right = room?.takeIf { bleed != null && bleed.x + bleed.width >= it.width - edge }?.x ?: 0.dp
    val bleedRight = bernBleedSide(right, bleed?.motion)
    // Top and bottom repeat the same tests against the room's vertical spare, room.y, and its
    // height.
    val top = room?.takeIf { bleed != null && bleed.y <= edge }?.y ?: 0.dp
    val bleedTop = bernBleedSide(top, bleed?.motion)
    val bottom = room?.takeIf { bleed != null && bleed.y + bleed.height >= it.height - edge }?.y ?: 0.dp
    val bleedBottom = bernBleedSide(bottom, bleed?.motion)
    // Rebuilt whenever the position, the size or any bleed changes. Animated bleeds therefore
    // produce a new policy on each frame of the animation.
    val measurePolicy = remember(x, y, width, height, bleedLeft, bleedRight, bleedTop, bleedBottom) {
        MeasurePolicy { measurables, constraints ->
            val outerWidth = (width + bleedLeft + bleedRight).roundToPx().coerceAtLeast(0)
            val outerHeight = (height + bleedTop + bleedBottom).roundToPx().coerceAtLeast(0)
            // Shifted up and left by the top and left bleeds, so the widened box still covers the
            // original rectangle. For example, x = 0 with a 20dp left bleed places the box at
            // -20dp.
            val outerX = (x - bleedLeft).roundToPx()
            val outerY = (y - bleedTop).roundToPx()
            // The single child is the Box built below. Fixed constraints force it to exactly the
            // outer size.
            val placeable = measurables.first().measure(
                Constraints.fixed(outerWidth, outerHeight),
            )

            // With bounded constraints, it reports the parent's full size so x and y stay relative
            // to the parent's origin. When unbounded, it reaches the far edge of the placed box,
            // never below 0.
            layout(
                width = if (constraints.hasBoundedWidth) constraints.maxWidth
                else max(0, outerWidth + outerX),
                height = if (constraints.hasBoundedHeight) constraints.maxHeight
                else max(0, outerHeight + outerY),
            ) {
                placeable.place(outerX, outerY)
            }
        }
    }

    Layout(
        modifier = Modifier,
        measurePolicy = measurePolicy,
        content = {
        Box(contentAlignment = Alignment.Center) {
            // Cleared so a nested BernPositioned inside this one cannot bleed again against the
            // outer scene room.
            CompositionLocalProvider(LocalBernSceneRoom provides null) {
                content()
            }
        }
    })
}


/**
 * Scrolls its content right to left across its own width: it starts just off the right edge and
 * ends fully off the left, one pass every duration seconds, shifted by phase, a fraction of a
 * pass.
 */
@Composable
fun BernMarquee(
    duration: Double,
    phase: Double,
    paused: Boolean,
    opacity: Float,
    content: @Composable () -> Unit,
) {
    val reduceMotion = bernReduceMotion()
    // Elapsed time in seconds. It is remembered, so it stays frozen while paused and the next run
    // picks it up again.
    var elapsed by remember { mutableDoubleStateOf(0.0) }

    LaunchedEffect(paused, reduceMotion) {
        // The effect restarts whenever paused or reduced motion flips. In either state it ends at
        // once and leaves elapsed where it stopped.
        if (paused || reduceMotion) return@LaunchedEffect
        val startSeconds = elapsed
        // The first frame's timestamp becomes the baseline. Elapsed is then the frozen start plus
        // the nanoseconds since that frame, so resuming does not jump.
        val startNanos = withFrameNanos { frameNanos -> frameNanos }
        // Advance the elapsed time on every frame, resuming from where it stopped.
        while (true) {
            withFrameNanos { frameNanos ->
                elapsed = startSeconds + (frameNanos - startNanos) / 1_000_000_000.0
            }
        }
    }

    val density = LocalDensity.current
    // One dp in pixels is used as both the shadow's vertical offset and its blur radius.
    val pixel = with(density) { 1.dp.toPx() }
    val shadow = Shadow(color = Color.Black, offset = Offset(0f, pixel), blurRadius = pixel)
    // clipToBounds hides the parts scrolled outside the visible width, and the alpha is clamped to
    // 0..1 before it reaches the layer.
    Layout(
        modifier = Modifier
            .clipToBounds()
            .graphicsLayer { alpha = opacity.coerceIn(0f, 1f) },
        content = { CompositionLocalProvider(LocalBernTextShadow provides shadow) { Box(contentAlignment = Alignment.TopStart) { content() } } },
        measurePolicy = remember(duration, phase, reduceMotion) { MeasurePolicy { measurables, raw ->
            // Measure the content with unbounded width so it can scroll past the visible area.
            val content = measurables.first().measure(Constraints(maxHeight = raw.maxHeight))
            // Visible width is the incoming maximum when bounded. Otherwise it is the content's
            // own width.
            val width = if (raw.hasBoundedWidth) raw.maxWidth else content.width
            // The content's height is clamped into the incoming height range.
            val height = content.height.coerceIn(raw.minHeight, raw.maxHeight)
            layout(width, height) {
                // Elapsed is read only inside this layer block, so each frame updates the layer's
                // translation without measuring again.
                content.placeWithLayer(0, 0, 0f) {
                    if (reduceMotion) {
                        // With reduced motion, the content holds still, starting 28% of the way
                        // across the width.
                        translationX = width * 0.28f
                    } else {
                        // The progress fraction wraps at 1, and the duration floor of 0.001s
                        // guards against zero. For example, duration 10, phase 0.25 and elapsed
                        // 2.5 give progress 0.5. Then width 300 and content 500 give translationX
                        // = 300 - 800 × 0.5 = -100. Progress 0 puts the content at x = width, and
                        // progress 1 puts it at -content.width.
                        val progress = ((phase + elapsed / max(0.001, duration)) % 1.0).toFloat()
                        translationX = width - (width + content.width) * progress
                    }
                }
            }
        } },
    )
}

// ===========================================================================
// Stateful layout
// ===========================================================================

/**
 * **Accordion** — N cells share the width; the `selected` cell opens while
 * the others collapse to a clipped [collapsedWidth] tab, with [gap] between cells.
 * Each cell's width follows an animated weight that moves between 0 and 1.
 */
@Composable
fun BernAccordion(
    count: Int,
    selected: Int,
    collapsedWidth: Dp,
    gap: Dp,
    height: Dp?,
    corner: Dp,
    motion: BernMotion,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A negative count acts as zero, and the selection is clamped into range, falling to 0 when
    // there are no cells.
    val n = count.coerceAtLeast(0)
    val sel = selected.coerceIn(0, maxOf(0, n - 1))
    val reduce = bernReduceMotion()
    // One weight per cell, recreated when the count changes. The selected cell starts at 1, so the
    // first frame shows it open without animating.
    val weights = remember(n) { List(n) { i -> Animatable(if (i == sel) 1f else 0f) } }
    // A selection change animates every weight at once, each in its own child coroutine. Changes
    // to motion or reduce alone do not restart the animation.
    LaunchedEffect(sel, n) {
        weights.forEachIndexed { i, a ->
            launch { animateAccordionWeight(motion, reduce, a, if (i == sel) 1f else 0f) }
        }
    }
    // Without a height, the accordion fills both axes. With one, it fills the width at that fixed
    // height.
    val modifierWithHeight =
        if (height == null) modifier.fillMaxSize() else modifier.fillMaxWidth().height(height)
    val shape = RoundedCornerShape(corner)

    // The policy is rebuilt when its sizing inputs change. It reads the weights' values during
    // measurement, so animating them measures the cells again.
    Layout(content, modifierWithHeight, remember(height, gap, collapsedWidth, weights, shape) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.toPx()
            // The count comes from the measured children, not from the count parameter. Extra
            // children have no weight and are treated as shut.
            val columnCount = measurables.size
            // Without an explicit height and with unbounded constraints, fall back to 560dp.
            val showHeight = constraints.constrainHeight(
                height?.roundToPx() ?: if (constraints.hasBoundedHeight) constraints.maxHeight else 560.dp.roundToPx(),
            )
            // Bounded width is used as is. When unbounded, the width is every cell shut plus the
            // gaps, for example 3 × 40 + 2 × 8 = 136px.
            val overall = if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat()
                          else collapsedWidth.toPx() * columnCount + maxOf(0, columnCount - 1) * gapPx
            // core is the width left for the cells once the gaps are taken off.
            val core = maxOf(0f, overall - maxOf(0, columnCount - 1) * gapPx)
            // A shut cell gets collapsedWidth, or an equal share of core when there is not enough
            // room for all of them.
            val base = if (columnCount > 0) min(collapsedWidth.toPx(), core / columnCount) else 0f
            // flex is the width left over after every cell has its base. An open cell gains it in
            // proportion to its weight.
            val flex = maxOf(0f, core - columnCount * base)
            // Width algebra: each cell sits at `base` when shut and yields up to
            // `flex` when open, scaled by its animated weight.
            val rawWidths = (0 until columnCount).map { i ->
                val w = weights.getOrNull(i)?.value ?: 0f
                // For example: overall 400, 3 cells, gap 8 and collapsed 40 give core 384, base 40
                // and flex 264. The open cell gets 304 and the others 40 each, which sums to 384.
                maxOf(0f, w * flex + base)
            }
            var widths = rawWidths
            val total = widths.sum()
            // Mid-animation the weights can sum to more or less than 1, for example 0.6 + 0.6. The
            // widths are then rescaled so they still fill core exactly.
            if (total > 0f) {
                widths = widths.map { it * core / total }
            }
            // Each cell is measured at exactly its rounded width and the shared height.
            val placeables = measurables.mapIndexed { i, m ->
                m.measure(Constraints.fixed(widths[i].roundToInt(), showHeight))
            }
            // Every cell is placed with a layer that clips to the rounded shape. x advances by the
            // unrounded width plus the gap, so rounding errors do not pile up across cells.
            layout(overall.roundToInt(), showHeight) {
                var x = 0f
                placeables.forEachIndexed { i, p ->
                    p.placeWithLayer(x.roundToInt(), 0) { this.shape = shape; clip = true }
                    x += widths[i] + gapPx
                }
            }
        }
    })
}

/** Reads the current value of a marquee's double state. */
private fun bernMarqueeValue(state: MutableDoubleState): Double = state.doubleValue

/**
 * The same gap separates items within a row and rows from each other. align positions each row
 * horizontally, and items are centred vertically within their row.
 */
@Composable
fun BernFlow(gap: Dp, align: Alignment.Horizontal = Alignment.Start, content: @Composable FlowRowScope.() -> Unit) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(gap, align),
    verticalArrangement = Arrangement.spacedBy(gap),
    itemVerticalAlignment = Alignment.CenterVertically,
    content = content
  )
}

/**
 * Shows content in a full-window dialog whose card animates with the enclosing visibility
 * transition. It becomes an edge-to-edge sheet when cover is set and the window is compact.
 */
@Composable
fun BernModal(
  width: Dp,
  height: Dp,
  cover: Boolean,
  enter: EnterTransition,
  exit: ExitTransition,
  content: @Composable () -> Unit
) {
  val window = LocalBernWindow.current
  // The full-screen form needs both cover and a compact window. Otherwise it is a centred card.
  val compact = cover && window.compact
  // Must be called where LocalBernVisibility is provided. The transition read below uses !!, so a
  // missing scope throws.
  val scope = LocalBernVisibility.current
  val dark = bernDark()
  // Back presses and outside taps are both ignored and the dismiss callback does nothing. The
  // dialog goes away only when the caller stops composing it. remember keeps the empty lambda's
  // identity stable.
  Dialog(
    onDismissRequest = remember { {} },
    properties = DialogProperties(
      dismissOnBackPress = false,
      dismissOnClickOutside = false,
      usePlatformDefaultWidth = false,
      decorFitsSystemWindows = false
    )
  ) {
    // Inside a Compose Dialog, the current view's parent is the DialogWindowProvider that owns the
    // dialog window.
    val decor = LocalView.current
    // The window setup runs after every composition. The lambda is only recreated when the view or
    // the dark flag changes.
    SideEffect(remember(decor, dark) {
      {
        val window = (decor.parent as? DialogWindowProvider)?.window
        if (window != null) {
          window.setDimAmount(0.24f)
          // Resizes the dialog window for the soft keyboard, which works together with the
          // imePadding below.
          window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
          val insets = WindowCompat.getInsetsController(window, decor)
          // Light bar appearance, meaning dark icons, is used when the theme is not dark.
          insets.isAppearanceLightStatusBars = !dark
          insets.isAppearanceLightNavigationBars = !dark
        }
      }
    })
    // The keyboard inset always applies. Safe-drawing padding applies here only to the card; the
    // compact sheet applies it inside its surface instead.
    BoxWithConstraints(
      Modifier
        .fillMaxSize()
        .imePadding()
        .then(if (!compact) Modifier.safeDrawingPadding() else Modifier),
      contentAlignment = Alignment.Center
    ) {
      // Visible exactly while the parent transition's state is Visible, so enter and exit run in
      // step with it. The card's padding uses all-zero insets, so only the 14dp sides and a margin
      // of 7% of maxHeight apply, for example 800dp giving 56, capped at 55.
      scope!!.transition.AnimatedVisibility(
        visible = { it == EnterExitState.Visible },
        enter = enter,
        exit = exit,
        modifier = if (compact) Modifier.fillMaxSize() else Modifier.padding(
          bernModalPadding(maxHeight, BernSafeInsets(topInset = 0.dp, bottomInset = 0.dp, keyboardInset = 0.dp, left = 0.dp, top = 0.dp, right = 0.dp, bottom = 0.dp, ime = 0.dp), horizontal = 14.dp)
        )
      ) {
        // The card uses the requested width, or maxWidth minus 28dp, which matches the 14dp side
        // padding. Its height is capped at the requested height, or maxHeight minus 110dp.
        Surface(
          Modifier
            .let {
              if (compact) it.fillMaxSize()
              else it.width(width.takeIf(Dp::isSpecified) ?: (maxWidth - 28.dp))
                .heightIn(max = height.takeIf(Dp::isSpecified) ?: (maxHeight - 110.dp))
            },
          shape = if (compact) RectangleShape else RoundedCornerShape(28.dp),
          color = bernColor(BernColorRole.modal),
          border = if (compact) null else BorderStroke(1.dp, bernColor(BernColorRole.line)),
          tonalElevation = if (compact) 0.dp else 8.dp,
          shadowElevation = if (compact) 0.dp else 20.dp
        ) {
          // The compact sheet gives the content all the height left inside the safe-drawing
          // padding. The card only fixes the content's width, and the height wraps.
          if (compact) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) { BernModalContent(Modifier.weight(1f), content) }
          } else {
            BernModalContent(Modifier.fillMaxWidth(), content)
          }
        }
      }
    }
  }
}

/** The safe areas a modal keeps clear: the bars' insets, the keyboard, and the display cutouts. */
data class BernSafeInsets(
  val topInset: Dp, val bottomInset: Dp, val keyboardInset: Dp,
  val left: Dp, val top: Dp, val right: Dp, val bottom: Dp, val ime: Dp,
)

/** A modal card's padding: [horizontal] per side plus the side insets; above and below, the bars,
 *  the keyboard, and a share of the [height] that keeps the card clear of the edges. */
fun bernModalPadding(height: Dp, insets: BernSafeInsets, horizontal: Dp): PaddingValues {
  /**
   * The vertical margin is 7% of the height, clamped to 12–55dp; for example, 400dp gives 28dp.
   * The bottom takes the larger of ime and keyboardInset rather than their sum, so one keyboard is
   * not counted twice.
   */
  val margin = (height * 0.07f).coerceIn(12.dp, 55.dp)
  return PaddingValues(
    start = horizontal + insets.left,
    end = horizontal + insets.right,
    top = margin + insets.top + insets.topInset,
    bottom = margin + insets.bottom + insets.bottomInset + maxOf(insets.ime, insets.keyboardInset),
  )
}

/** The modal card's body: its content, inset from the card's edges. */
@Composable
fun BernModalContent(modifier: Modifier, content: @Composable () -> Unit) {
  // A fixed 20dp inset on every side of the body.
  Box(modifier.padding(20.dp)) { content() }
}

/**
 * Null unless a BernForm provides row metrics. BernSection reads it to size and pad its rows.
 */
val LocalBernFormRows = staticCompositionLocalOf(::defaultBernFormRows)

/**
 * False by default. BernSection provides true around the rows it lays out with BernRowsLayout.
 */
val LocalBernInRows = staticCompositionLocalOf(::defaultBernInRows)


/**
 * Runs the action on entering the composition and again each time value changes by equals.
 * rememberUpdatedState lets a new lambda take effect without counting as a change.
 */
@Composable
fun BernWatch(value: Any?, action: () -> Unit) {
    val current by rememberUpdatedState(action)
    LaunchedEffect(value) {
        current()
    }
}

/**
 * A pill-shaped row of controls, 40dp tall unless a height is given. The label becomes the content
 * description only when it is non-null.
 */
@Composable
fun BernControlGroup(
    label: String?,
    height: Dp?,
    content: @Composable RowScope.() -> Unit,
) {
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

/**
 * Provides the row metrics to every BernSection inside. Padding and the conditional top inset are
 * applied after verticalScroll, so they scroll with the content. The default gap is 20dp.
 */
@Composable
fun BernForm(
    gap: Dp?,
    rows: BernRows,
    content: @Composable ColumnScope.() -> Unit,
) {
    CompositionLocalProvider(LocalBernFormRows provides rows) {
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
    // A Placeable returns AlignmentLine.Unspecified, which is not 0, when no child reports the
    // line, so the top is kept. BernHeadingTop merges by min, so only a plain section sitting at
    // the very top gives 0 and drops the inset.
    val hiddenTop = if (child[BernHeadingTop] != 0) hidden else 0
    layout(
        constraints.constrainWidth(child.width),
        constraints.constrainHeight(child.height + hiddenTop),
    ) {
        // The content moves down by the reserved amount, and the reported height grows by the same
        // amount.
        child.place(0, hiddenTop)
    }
}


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
    // Explicit paddings win over the form's metrics. A plain section has no form metrics, so only
    // its explicit values count.
    val pad = paddingX ?: parent?.x
    val padY = paddingY ?: parent?.y
    // A plain section marks its top with BernHeadingTop and puts no spacing between its parts.
    // Other sections space title, content and footer 8dp apart.
    Column(
        modifier = Modifier.fillMaxWidth().then(if (plain) Modifier.bernHeading() else Modifier),
        verticalArrangement = Arrangement.spacedBy(if (plain) 0.dp else 8.dp),
    ) {
        if (title != null) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        // Without any row metrics the content is laid out as a plain column.
        if (plain || pad != null || padY != null || parent?.height != null) {
            // Used when the section is plain or has any row metric. Only the form supplies a
            // minimum row height, and missing paddings become 0dp.
            CompositionLocalProvider(LocalBernInRows provides true) {
                BernRowsLayout(parent?.height, pad ?: 0.dp, padY ?: 0.dp, content)
            }
        } else {
            // With no metrics and not plain, the content becomes a simple column with 8dp spacing.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                content = { content() },
            )
        }
        // The footer is drawn only when it is non-null.
        footer?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Marks the layout's top edge with the [BernHeadingTop] alignment line. */
private fun Modifier.bernHeading(): Modifier =
    layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        // Reports the line at 0, this layout's own top. Each parent that merges it adds the
        // child's offset, so the form sees where the section sits.
        layout(p.width, p.height, mapOf(BernHeadingTop to 0)) { p.place(0, 0) }
    }



/**
 * The palette state gets the key first. Failing that, an Escape key-down dismisses and hides the
 * palette. Returning true consumes the event; everything else, Escape key-up included, passes on.
 */
private fun paletteKeyHandler(
    palette: BernPaletteState,
    onDismiss: () -> Unit,
    expanded: MutableState<Boolean>
) = { event: KeyEvent ->
    if (palette.onKey(event)){
        true
    }else if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
        onDismiss()
        expanded.value = false
        true
    } else {
        false
    }
}

// Shows or hides the palette dialog.
private fun setPaletteVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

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
    // Remembered once. Its callback hides the dialog by writing false into visibleState.
    val palette = remember { BernPaletteState { setPaletteVisible(visibleState, false) } }
    val focusRequester = remember { FocusRequester() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = if (fullScreen) Alignment.TopCenter else Alignment.Center
    ) {
        // Keep a 32dp margin to the available space when not full screen.
        val sizeModifier = if (fullScreen) {
            // The palette takes the requested size, capped at the available space minus 32dp and
            // never negative. For example, a 600dp request in 400dp of room becomes 368dp.
            Modifier.fillMaxSize()
        } else {
            Modifier.size(
                min(width.value, (maxWidth - 32.dp).value).coerceAtLeast(0f).dp,
                min(height.value, (maxHeight - 32.dp).value).coerceAtLeast(0f).dp
            )
        }
        // The handler is rebuilt only when onDismiss changes. The palette and the visibility state
        // are fixed for this composition.
        val keyHandler = remember(onDismiss) { paletteKeyHandler(palette, onDismiss, visibleState) }
        // onPreviewKeyEvent sees keys before the focused text field does, so Escape still reaches
        // the handler while the user is typing.
        Surface(
            modifier = sizeModifier.onPreviewKeyEvent(keyHandler),
            shape = if (fullScreen) RectangleShape else AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
            shadowElevation = if (fullScreen) 0.dp else 8.dp
        ) {
            // Palette content reads this state through LocalBernSearchPalette.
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
    // Runs once after the first composition, when the requester is already attached to the body's
    // query field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Shows a single line, ending in an ellipsis when it overflows.
 */
@Composable
private fun bernSearchItemLabel(s: String) {
    Text(
        s,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A pill-shaped search field, built from BasicTextField so its height and font size can be set
 * directly.
 */
@Composable
fun BernSizedSearchField(
    value: String,
    onChange: (String) -> Unit,
    prompt: String,
    submit: (() -> Unit)?,
    modifier: Modifier,
    width: Dp?,
    height: Dp?,
    fontSize: Float?,
) {
    val base = MaterialTheme.typography.bodyLarge
    // A custom font size also unsets the line height, so the line height follows the new size. The
    // text colour is always onSurface.
    val resolved = (fontSize?.let { base.copy(fontSize = it.sp, lineHeight = TextUnit.Unspecified) } ?: base)
        .copy(color = MaterialTheme.colorScheme.onSurface)
    // The icons are drawn slightly larger than the text.
    val iconSize = bernIconSize((fontSize ?: 16f) * 1.1f)
    var sized = modifier
    sized = if (width != null) sized.width(width) else sized.fillMaxWidth()
    sized = sized.height(height ?: 56.dp)
    Surface(
        modifier = sized, shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Search, contentDescription = null,
                modifier = Modifier.size(iconSize), tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            // Remembered per submit. A null submit makes the Search key do nothing.
            val onSubmit = remember(submit) { { submit?.invoke() } }
            // weight(1f) comes from the enclosing RowScope and gives the text field all the width
            // between the icons. The prompt becomes its accessibility description.
            val basicModifier = remember(prompt) { Modifier.weight(1f).semantics { contentDescription = prompt } }
            BasicTextField(
                value = value, onValueChange = onChange, modifier = basicModifier, textStyle = resolved,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                singleLine = true, cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            ) { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The prompt is drawn under the inner field only while the value is empty, in
                    // the same style, so it lines up with typed text.
                    if (value.isEmpty()) Text(
                        prompt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = resolved,
                        maxLines = 1,
                    )
                    inner()
                }
            }
            // The clear button appears only while there is text. It sends "" through onChange, so
            // the field empties only if the caller stores that value.
            if (value.isNotEmpty()) {
                val onClear = remember(onChange) { { onChange("") } }
                Icon(
                    Icons.Filled.Close, contentDescription = BernText.string("bern.window.done"),
                    modifier = Modifier.size(iconSize).clip(CircleShape).clickable(onClick = onClear),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A non-static local, so only the readers recompose when the room changes, for example after a
 * resize.
 */
val LocalBernSceneRoom = compositionLocalOf<BernSceneRoom?> { null }

/**
 * Scales its content uniformly so that a frame of [width] × [height] fits the
 * available space and centres the scaled frame. The content is measured at the
 * frame size; the spare room around the frame is exposed as bleed through
 * [LocalBernSceneRoom].
 */
@Composable
internal fun BernScaleBox(width: Dp, height: Dp, content: @Composable () -> Unit) {
    // SubcomposeLayout lets the room computed from this pass's constraints be provided to the
    // content as it is composed during measurement.
    SubcomposeLayout(Modifier.clipToBounds()) { constraints ->
        val frameWPx = width.roundToPx().coerceAtLeast(1)
        val frameHPx = height.roundToPx().coerceAtLeast(1)
        // Fit into the bounded axes; with no bound at all the frame stays 1:1.
        val scale = if (constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            // Fits both bounded axes. For example, a 1170×2532px frame in 1080×1920px gives
            // min(0.923, 0.758) = 0.758.
            min(
                constraints.maxWidth.toFloat() / frameWPx,
                constraints.maxHeight.toFloat() / frameHPx,
            )
        } else if (constraints.hasBoundedWidth) {
            constraints.maxWidth.toFloat() / frameWPx
        } else if (constraints.hasBoundedHeight) {
            constraints.maxHeight.toFloat() / frameHPx
        } else {
            1f
        }
        // A bounded axis uses the full space offered; an unbounded one takes the scaled frame's
        // size.
        val usedW = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            (frameWPx * scale).roundToInt()
        }
        val usedH = if (constraints.hasBoundedHeight) {
            constraints.maxHeight
        } else {
            (frameHPx * scale).roundToInt()
        }
        // A zero scale, from a zero bound, or a non-finite scale gives no room at all. For
        // example, 1080 / 0.758 - 1170 ≈ 255px, so about 127px of room per side before converting
        // to dp.
        val validScale = scale > 0f && scale.isFinite()
        // Bleed per side, in frame units: half of the spare room once scaled back.
        val room = BernSceneRoom(
            width,
            height,
            if (validScale) ((usedW / scale - frameWPx) / 2f).coerceAtLeast(0f).toDp() else 0.dp,
            if (validScale) ((usedH / scale - frameHPx) / 2f).coerceAtLeast(0f).toDp() else 0.dp,
        )
        // The content is always measured at the unscaled frame size. Scaling happens only in the
        // layer below.
        val placeable = subcompose(Unit) {
            CompositionLocalProvider(LocalBernSceneRoom provides room) {
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    content()
                }
            }
        }.first()
            .measure(Constraints.fixed(frameWPx, frameHPx))
        layout(usedW, usedH) {
            // The scale is applied about the top-left corner, then shifted to centre the frame.
            // For example, (1080 - 1170 × 0.758) / 2 ≈ 96px horizontally, while vertically the
            // frame nearly fills the height.
            placeable.placeWithLayer(0, 0) {
                transformOrigin = TransformOrigin(0f, 0f)
                scaleX = scale
                scaleY = scale
                translationX = (usedW - frameWPx * scale) / 2f
                translationY = (usedH - frameHPx * scale) / 2f
            }
        }
    }
}

/**
 * Animates a bleed side toward [target] with [motion]'s spec. Without [motion],
 * or when reduced motion is on, [target] is returned as is. Never negative.
 */
@Composable
private fun bernBleedSide(target: Dp, motion: BernMotion?): Dp {
    // Each new target animates from the current value. The result is clamped because a spec that
    // overshoots could otherwise give a negative bleed.
    if (motion == null || bernReduceMotion()) return target
    val animated by animateDpAsState(target, motion.spec(), label = "bleed")
    return animated.coerceAtLeast(0.dp)
}

/**
 * Sizes a dialog surface and brings it in either through an enclosing AnimatedVisibilityScope or
 * through its own enter animation. Fullscreen fills everything and pads for the system bars.
 */
@Suppress("LongParameterList")
@Composable
private fun BoxWithConstraintsScope.bernModalContent(
    fullscreen: Boolean,
    widthDp: Float,
    heightDp: Float,
    animatedScope: AnimatedVisibilityScope?,
    enterAnimation: EnterTransition?,
    content: @Composable () -> Unit,
    exitAnimation: ExitTransition?,
) {
    val sizeModifier =
        if (fullscreen) {
            Modifier.fillMaxSize()
        } else {
            // The width is the requested width capped at the available width minus 32dp. The
            // height cap is likewise the available height minus 32dp, both never negative.
            val w = min(widthDp, maxWidth.value - 32f).coerceAtLeast(0f)
            val h = (maxHeight.value - 32f).coerceAtLeast(0f)
            // A NaN heightDp, which is Dp.Unspecified's value, selects the content-fit path.
            val heightSpecified = !heightDp.dp.isUnspecified
            if (heightSpecified) {
                // A given height is used as is, but never above the cap.
                Modifier.size(w.dp, heightDp.coerceAtMost(h).dp)
            } else {
                // Height unspecified: constrain to the available room but size to the content.
                Modifier.width(w.dp).bernFitHeight(h.dp)
            }
        }

    val surface: @Composable (Modifier) -> Unit = { mod ->
        Surface(
            modifier = mod,
            shape = if (fullscreen) RectangleShape else AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
            shadowElevation = if (fullscreen) 0.dp else 8.dp,
        ) {
            // Only the fullscreen surface needs bar padding; the floating card already sits inside
            // them.
            val innerModifier =
                if (fullscreen) {
                    Modifier.statusBarsPadding().navigationBarsPadding()
                } else {
                    Modifier
                }
            Box(modifier = innerModifier, contentAlignment = Alignment.TopStart) {
                // The modal's content sees null for LocalBernShared, whatever an enclosing scope
                // provides.
                CompositionLocalProvider(LocalBernShared provides null) {
                    content()
                }
            }
        }
    }
    // Inside an existing visibility scope, the surface joins that transition through
    // animateEnterExit; a missing animation means none.
    if (animatedScope != null) {
        surface(sizeModifier.then(with(animatedScope) { Modifier.animateEnterExit(enter = enterAnimation ?: EnterTransition.None, exit = exitAnimation ?: ExitTransition.None) }))
    } else {
        // Without an enter animation the modal starts visible; otherwise it animates in once.
        val state = remember { MutableTransitionState(initialState = enterAnimation == null).apply { targetState = true } }
        // The target is set to true and nothing here sets it false, so only the enter transition
        // ever plays.
        AnimatedVisibility(visibleState = state, enter = enterAnimation ?: EnterTransition.None) {
            surface(sizeModifier)
        }
    }
}

// [bernFitHeight] measures the content's natural height (max intrinsic height) and sizes to exactly
// that, bounded by [maxHeight] and the incoming constraints. If intrinsics can't be queried it
// falls back to the upper bound.
private fun Modifier.bernFitHeight(maxHeight: Dp): Modifier =
    layout { measurable, constraints ->
        val bound = constraints.constrainHeight(maxHeight.roundToPx())
        // The natural height is the content's maximum intrinsic height at the widest width
        // allowed.
        val natural =
            try {
                measurable.maxIntrinsicHeight(constraints.maxWidth)
            } catch (_: IllegalStateException) {
                // IllegalStateException is the exception that layouts refusing intrinsic queries,
                // such as SubcomposeLayout, throw.
                bound
            }
        // bound already lies within the constraints, so the range cannot be empty. For example,
        // natural 300 with bound 600 gives 300, and natural 900 gives 600.
        val height = natural.coerceIn(constraints.minHeight, bound)
        // The content is measured at exactly the chosen height, and the reported size is the
        // measured one.
        val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }

/** Fires [action] every [interval] seconds while [enabled]. */
@Composable
fun BernTimer(
    interval: Double,
    enabled: Boolean,
    action: () -> Unit,
) {
    // Lets a changed action take effect without restarting the timer.
    val currentAction by rememberUpdatedState(action)
    // Changing enabled or interval restarts the countdown from zero.
    LaunchedEffect(enabled, interval) {
        if (!enabled) return@LaunchedEffect
        // The interval is floored at 50ms; for example, 1.5 seconds becomes 1500ms.
        val millis = ((interval.coerceAtLeast(0.05)) * 1000.0).toLong()
        while (true) {
            // The first call comes after one full interval, not immediately. Cancelling the effect
            // stops the loop at its next delay.
            delay(millis)
            currentAction()
        }
    }
}

/**
 * Stacks its children vertically; each row is at least [height] tall, gets
 * [x] of horizontal inset and [y] of vertical padding, and its child is
 * centred vertically inside the row.
 */
@Composable
private fun BernRowsLayout(height: Dp?, x: Dp, y: Dp, content: @Composable () -> Unit) {
    // Rebuilt only when the row metrics change.
    val measurePolicy = remember(x, y, height) {
        MeasurePolicy { measurables, constraints ->
            val xPx = x.roundToPx()
            val yPx = y.roundToPx()
            val heightPx = height?.roundToPx() ?: 0
            // Children get the width minus x on both sides and unbounded height, so they keep
            // their natural heights.
            val contentWidth = max(0, constraints.maxWidth - xPx * 2)
            val childConstraints = Constraints(
                minWidth = 0,
                maxWidth = contentWidth,
                minHeight = 0,
                maxHeight = Constraints.Infinity,
            )
            val placeables = measurables.map { it.measure(childConstraints) }
            // Each row is the larger of the minimum height and the child plus y above and below.
            // For example, minimum 44 with y 6: a 20px child gives 44, a 50px child gives 62.
            val rowHeights = placeables.map { placeable ->
                max(heightPx, placeable.height + yPx * 2)
            }
            val totalHeight = rowHeights.sum()
            // The reported height is the plain sum of the rows, with no gap between them.
            layout(constraints.maxWidth, totalHeight) {
                var rowTop = 0
                placeables.forEachIndexed { index, placeable ->
                    val rowHeight = rowHeights[index]
                    // The child is centred in its row, for example (44 - 20) / 2 = 12. Integer
                    // division puts any odd pixel below the child.
                    placeable.place(xPx, rowTop + (rowHeight - placeable.height) / 2)
                    rowTop += rowHeight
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
    compositionLocalOf { BernPaletteState {} }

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
    // The open flag is local to this call site. The dialog and the control's value both read it.
    var open by remember { mutableStateOf(false) }
    // Remembered once, so the same lambda instance is registered and later removed.
    val openPalette: () -> Unit = remember { { open = true } }
    // Registers under target so code outside can open this palette. A new target re-registers, and
    // disposal removes exactly the pair that was registered.
    DisposableEffect(target, openPalette) {
        BernSearchPalettes.register(target, openPalette)
        onDispose { BernSearchPalettes.remove(target, openPalette) }
    }
    // Reported value of the control; prefixed while the palette is open.
    val value: () -> String = remember(text) { { if (open) "open: $text" else text } }
    // Exposed as a "search" control: activate and focus both open the palette, and edit routes to
    // onText. The value lambda reads open when called, so it stays current even though it is only
    // remembered per text.
    BernControl(
        target,
        "search",
        prompt,
        actions = BernControlActions(
            activate = openPalette,
            edit = onText,
            submit = submit,
            value = value,
            focus = openPalette,
        ),
    )
    // The test tag is the same target identifier.
    IconButton(onClick = openPalette, modifier = Modifier.testTag(target)) {
        Icon(Icons.Filled.Search, contentDescription = prompt)
    }
    // The dialog is composed only while the palette is open.
    if (!open) return

    val compact = LocalBernWindow.current.compact
    // Back presses and outside taps close the palette. In a compact window it fills the screen and
    // draws behind the system bars.
    Dialog(
        onDismissRequest = remember { { open = false } },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = !compact),
    ) {
        Surface(
            modifier = if (compact) Modifier.fillMaxSize() else Modifier.size(width, height),
        ) {
            Column {
                // Search submits first, when there is a submit action, and then closes the
                // palette.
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
                // The results sit directly under the field in a Column that does not scroll here.
                results()
            }
        }
    }
}

// Search palette body: the query field with its close button, a divider and
// the scrollable palette content below.
@Composable
private fun BernSearchPaletteBody(
  padSystemBars: Boolean,
  content: @Composable ColumnScope.() -> Unit,
  onDone: (() -> Unit)?,
  requester: FocusRequester,
  query: String,
  onQueryChange: (String) -> Unit,
  paletteState: BernPaletteState,
  hint: String,
  visibleState: MutableState<Boolean>
) {
  // The bar padding applies only to the fullscreen form, keeping the field and the list clear of
  // the system bars.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .then(
        if (padSystemBars) Modifier.statusBarsPadding().navigationBarsPadding()
        else Modifier
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.padding(8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
      // The palette state's choose() gets the Search key first. Only when it reports false does
      // onDone run, and a null onDone means nothing happens.
      val onSearch: KeyboardActionScope.() -> Unit = remember(onDone) {
        {
          // Fall back to onDone when choose() handled nothing.
          if (!paletteState.choose()) {
            onDone?.invoke()
          }
        }
      }
      val keyboardActions = KeyboardActions(onSearch = onSearch)
      // weight(1f) leaves room for the close button. The requester is what
      // BernSearchPaletteDialogContent focuses on its first composition. Transparent indicators
      // hide the underline inside the round field.
      TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.weight(1f).focusRequester(requester),
        placeholder = { Text(text = hint) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = CircleShape,
        colors = TextFieldDefaults.colors(
          focusedIndicatorColor = Color.Transparent,
          unfocusedIndicatorColor = Color.Transparent
        )
      )
      // Close only hides the dialog by clearing visibleState. It does not call onDone.
      IconButton(
        onClick = { visibleState.value = false },
        content = { Icon(Icons.Default.Close, contentDescription = null) }
      )
    }
    HorizontalDivider()
    // The palette content scrolls on its own below the divider, while the query row stays fixed.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(vertical = 4.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      content()
    }
  }
}

// Icons sit about 20% larger than their nominal point size.
fun bernIconSize(points: Float): Dp = (points * 1.2f).dp

// Reads the current bleed side from its state.
private fun bernBleedSide(state: State<Dp>): Dp = state.value

// Stores a new value in the marquee's double state.
private fun bernMarqueeSetter(state: MutableDoubleState, d: Double) {
    state.doubleValue = d
}

// Read the latest timer/watch action from its state.
private fun bernTimerAction(state: State<() -> Unit>): () -> Unit = state.value

private fun bernWatchAction(state: State<() -> Unit>): () -> Unit = state.value

// Default values for the scene's composition locals.
internal fun defaultBernInRows(): Boolean = false

/**
 * Null means bernFlexible leaves every modifier unchanged.
 */
internal fun defaultBernFlex(): Any? = null

/**
 * Null means bernTextStyle adds no shadow.
 */
internal fun defaultBernTextShadow(): Shadow? = null

/**
 * Null means BernSection uses no form row metrics unless its own paddings are given.
 */
internal fun defaultBernFormRows(): BernRows? = null

/**
 * Null means BernPositioned does not bleed.
 */
internal fun defaultBernSceneRoom(): BernSceneRoom? = null

internal fun defaultBernSearchPalette(): BernPaletteState? = null
