/*
 * Resolves style records into Compose modifiers and composables, and runs first-appearance and
 * enter/exit motion. BernStyle.look folds interaction flags into one look and motion. The styled
 * button and sidebar row feed that pair into bernTransform, bernShadow and their own chrome.
 * bernEnter and bernExit map a BernTransition to Compose transitions, delaying enter specs through
 * BernDelayed. BernAppear plays a one-time entrance on a progress Animatable and draws stagger
 * turns from LocalBernStagger while LocalBernSettled holds. Reduced motion (bernReduceMotion) cuts
 * most paths to plain rendering or a 150 ms fade.
 */
package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.draw.dropShadow
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// A control's style record: the base look and settle motion plus the
// interaction layers.
data class BernStyle(
    val base: BernLook = BernLook(),
    val corner: Double? = null,
    val padding: Double? = null,
    val size: BernControlSize? = null,
    val hover: BernLook? = null,
    val pressed: BernLook? = null,
    val selected: BernLook? = null,
    val disabled: BernLook? = null,
    val settle: BernMotion = BernMotion(0.45, 1.0),
) {
    // Whether the style draws anything: a corner, a padding, or a look with
    // a background, foreground or border.
    val drawsLook: Boolean
        get() = corner != null || padding != null ||
            listOfNotNull(base, hover, pressed, disabled).any {
                // The selected layer is not in this list, so colours set only on it do not count
                // toward drawsLook.
                it.background != null || it.foreground != null || it.border != null
            }

    // Covers the base with each active layer in the order selected, hover,
    // pressed, disabled; the last active layer with a motion sets the motion,
    // otherwise the settle motion is used.
    fun look(
        selected: Boolean,
        hover: Boolean,
        pressed: Boolean,
        enabled: Boolean,
    ): Pair<BernLook, BernMotion> {
        // Starts from base and applies each active layer over the running result with coveredBy,
        // so the list order below decides which layer goes on last.
        var look = base
        var motion: BernMotion? = null
        // Hover and pressed count only while enabled, disabled only while not enabled, and
        // selected in every case. Example: selected, hovered and disabled apply selected and then
        // disabled; hover is skipped because enabled is false.
        for ((on, layer) in listOf(
            selected to this.selected,
            (hover && enabled) to this.hover,
            (pressed && enabled) to this.pressed,
            (!enabled) to this.disabled,
        )) {
            if (on && layer != null) {
                look = look.coveredBy(layer)
                // A later active layer with a motion replaces an earlier one's, so disabled's
                // motion wins over pressed, hover and selected.
                layer.motion?.let { motion = it }
            }
        }
        // When no active layer carries a motion, the settle motion (0.45, 1.0 by default) is used.
        return look to (motion ?: settle)
    }

    // Content padding: the explicit padding (halved vertically), otherwise
    // by control size.
    val insets: PaddingValues
        get() = padding?.let {
            // Example: padding 12.0 gives 12 dp horizontal and 6 dp vertical.
            PaddingValues(it.toFloat().dp, (it / 2.0).toFloat().dp)
        } ?: when (size) {
            // Fixed insets per size. Null and any size not listed fall to the else branch of 16 by
            // 8 dp.
            BernControlSize.Small -> PaddingValues(10.dp, 4.dp)
            BernControlSize.Large -> PaddingValues(22.dp, 12.dp)
            BernControlSize.ExtraLarge -> PaddingValues(28.dp, 16.dp)
            else -> PaddingValues(16.dp, 8.dp)
        }
}

/**
 * Wraps a finite spec so it starts after delay seconds, converting to nanoseconds for the
 * vectorized form. Example: 0.25 s becomes 250,000,000 ns.
 */
private class BernDelayed<T>(
    private val inner: FiniteAnimationSpec<T>,
    private val delay: Double,
) : FiniteAnimationSpec<T> {
    override fun <V : AnimationVector> vectorize(
        converter: TwoWayConverter<T, V>,
    ): VectorizedFiniteAnimationSpec<V> =
        VectorizedDelayed(inner.vectorize(converter), (delay * 1_000_000_000.0).toLong())
}

/**
 * Shifts the inner spec's timeline later by delayNanos. Every query subtracts the delay before
 * asking the inner spec.
 */
private class VectorizedDelayed<V : AnimationVector>(
    private val inner: VectorizedFiniteAnimationSpec<V>,
    private val delayNanos: Long,
) : VectorizedFiniteAnimationSpec<V> {
    /**
     * Total duration is the delay plus the inner duration. Example: a 300 ms inner spec with a 0.1
     * s delay reports 400 ms.
     */
    override fun getDurationNanos(initialValue: V, targetValue: V, initialVelocity: V): Long =
        delayNanos + inner.getDurationNanos(initialValue, targetValue, initialVelocity)

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ): V {
        // While play time is still inside the delay, the initial velocity is reported unchanged.
        val t = playTimeNanos - delayNanos
        return if (t < 0L) initialVelocity
        else inner.getVelocityFromNanos(t, initialValue, targetValue, initialVelocity)
    }

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: V,
        targetValue: V,
        initialVelocity: V,
    ): V {
        val t = playTimeNanos - delayNanos
        // During the delay the value holds at its start, so a delayed enter stays at its hidden
        // state until its turn.
        return if (t < 0L) initialValue
        else inner.getValueFromNanos(t, initialValue, targetValue, initialVelocity)
    }
}

/** True when the system or the host asked for reduced motion. */
@Composable
fun bernReduceMotion(): Boolean =
    BernMotionState.system || BernMotionState.reduced

/** The host palette for the current theme. */
@Composable
fun bernPalette(): BernPalette =
    BernPalette(MaterialTheme.colorScheme, bernDark())

/**
 * The form plane as a modifier: scale and offset ride animatable
 * state, driven by the style's [BernMotion]; opacity fades over a
 * short tween.
 */
@Composable
fun Modifier.bernTransform(look: BernLook, motion: BernMotion): Modifier {
    // Under reduced motion the receiver comes back unchanged and no animatables are remembered.
    if (bernReduceMotion()) return this
    // Missing scales default to 1 and missing offsets to 0, which gives the identity transform.
    val target = BernMove(
        look.scaleX ?: 1f,
        look.scaleY ?: 1f,
        look.offsetX ?: 0f,
        look.offsetY ?: 0f,
    )
    val alpha = look.opacity ?: 1f
    // Both animatables are created once with the first target. Later targets are reached only
    // through the animateTo calls below.
    val move = remember { Animatable(target, BernMove.converter) }
    val alphaFactor = remember { Animatable(alpha) }
    // The effect stays in composition while animating or behind its target. A new target changes
    // the key, cancelling the old run so the new one starts from the current value.
    if (move.isRunning || move.targetValue != target) {
        LaunchedEffect(target) { move.animateTo(target, motion.spec()) }
    }
    if (alphaFactor.isRunning || alphaFactor.targetValue != alpha) {
        // Opacity always uses a 150 ms tween, whatever the motion.
        LaunchedEffect(alpha) { alphaFactor.animateTo(alpha, tween(150)) }
    }
    // Values are read inside the layer block, so animation frames update the layer without
    // recomposing the caller.
    return graphicsLayer {
        val value = move.value
        scaleX = value.scaleX
        scaleY = value.scaleY
        // Offsets are in dp and are scaled to pixels here. Example: offsetX 4 at density 2.5 moves
        // 10 px.
        translationX = value.offsetX * density
        translationY = value.offsetY * density
        this.alpha = alphaFactor.value
    }
}

/**
 * The look's shadow and glow in [shape]. The shadow radius (dp) moves with [motion]; shadowY and
 * shadowOpacity (default 0.2) ride along. A glow is an accent halo: glow is its blur, glowSpread its
 * reach and glowStrength its alpha.
 */
@Composable
fun Modifier.bernShadow(look: BernLook, motion: BernMotion, shape: Shape): Modifier {
    // Only the shadow radius animates. Offset, opacity and the whole glow switch at once.
    val radius by animateFloatAsState((look.shadowRadius ?: 0.0).toFloat(), motion.spec())
    // The glow colour always comes from the palette's accent role.
    val accent = bernPalette().role("accent")
    val glow = look.glow?.let {
        // Glow spread defaults to 0 and its alpha to 0.2 when glowStrength is absent.
        Modifier.dropShadow(shape, Shadow(radius = it.dp, color = accent, spread = (look.glowSpread ?: 0.0).dp, alpha = (look.glowStrength ?: 0.2).toFloat()))
    } ?: Modifier
    // A radius of 0 or less adds no shadow. A radius animating down to 0 drops the shadow once it
    // arrives.
    val shadow = if (radius <= 0f) Modifier else Modifier.dropShadow(
        shape,
        Shadow(radius = radius.dp, color = Color.Black, offset = DpOffset(0.dp, (look.shadowY ?: 0.0).dp), alpha = (look.shadowOpacity ?: 0.2).toFloat()),
    )
    return this.then(glow).then(shadow)
}

/** A styled button: the preset's look rides button-sized chrome. */
@Composable
fun BernStyledButton(
    style: BernStyle,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    material: @Composable (Modifier, MutableInteractionSource) -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // One BernInteractions per button serves as the interaction source for clickable or for
    // material, and supplies the hovered and pressed flags read below.
    val interactions = remember { BernInteractions() }
    // Buttons never pass selected, so a style's selected layer has no effect here.
    val (look, motion) = style.look(
        false, interactions.hovered, interactions.pressed, enabled,
    )
    // Corners default to 6 dp when the style sets none.
    val shape = RoundedCornerShape((style.corner ?: 6.0).dp)
    // Material still receives the interactions, so hover and pressed keep driving the look's
    // transform and shadow.
    if (!style.drawsLook) {
        // MD3 paints its own chrome — only the form plane applies:
        // transform and shadow.
        material(
            modifier
                .bernTransform(look, motion)
                .bernShadow(look, motion, shape),
            interactions,
        )
        return
    }
    val palette = bernPalette()
    // Foreground precedence: the look's explicit foreground, then the palette's contrasting colour
    // over the background, then the theme's onSurface.
    val foreground = look.foreground?.let { palette.color(it) }
        ?: look.background?.let { palette.onTop(it) }
        ?: MaterialTheme.colorScheme.onSurface
    val container = look.background?.let { palette.color(it) } ?: Color.Transparent
    val edge = look.border?.let { palette.color(it) } ?: Color.Transparent
    // Transform and shadow sit outside the clip so the shadow is not cut off. The clip comes
    // before background and clickable so the fill and ripple follow the shape. Padding comes last
    // so the insets fall inside the clickable area.
    val chrome = modifier
        .bernTransform(look, motion)
        .bernShadow(look, motion, shape)
        .clip(shape)
        .background(container)
        .border(look.borderWidth.dp, edge, shape)
        .clickable(
            interactionSource = interactions,
            indication = ripple(),
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .padding(style.insets)
    Row(
        modifier = chrome,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and icons in content pick up the resolved foreground through LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides foreground) {
            content()
        }
    }
}

/**
 * A styled sidebar row: the preset's look on a tab-role row, with a
 * fill and an indicator bar when selected.
 */
@Composable
fun BernStyledSidebarItem(
    label: String,
    icon: ImageVector?,
    selected: Boolean,
    style: BernStyle,
    badge: Long? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Enabled is always true here, so the disabled layer never applies and hover and pressed
    // always count.
    val interactions = remember { BernInteractions() }
    val (look, motion) = style.look(
        selected, interactions.hovered, interactions.pressed, true,
    )
    val palette = bernPalette()
    // The look's fill is used only while the row is selected.
    val fill = look.fill?.takeIf { selected }
    val shape = RoundedCornerShape((style.corner ?: 28.0).dp)
    // Tint precedence: explicit foreground, then contrast over the selected fill, then contrast
    // over the background, then onSurfaceVariant.
    val tint = look.foreground?.let { palette.color(it) }
        ?: fill?.let { palette.onTop(it) }
        ?: look.background?.let { palette.onTop(it) }
        ?: MaterialTheme.colorScheme.onSurfaceVariant
    // The indicator bar needs both selection and an indicator colour in the look; otherwise
    // nothing is drawn.
    val indicatorTint = look.indicator?.takeIf { selected }?.let { palette.color(it) }
    // Padding defaults to 16 dp. Vertical padding is three quarters of it, so the default is 16 by
    // 12 dp.
    val pad = (style.padding ?: 16.0).dp
    val modifier = modifier
        .fillMaxWidth()
        .bernTransform(look, motion)
        .clip(shape)
        .background(fill?.let { palette.color(it) } ?: look.background?.let { palette.color(it) } ?: Color.Transparent)
        .drawBehind {
            // Drawn behind the content and after clip, so the bar is clipped to the row's shape.
            indicatorTint?.let { bar ->
                // Rounded caps: the bar reads as a pill.
                val length = look.indicatorWidth.dp.toPx()
                // The bar stops 6 dp short of both ends along its edge. Example: a 48 dp tall row
                // with a leading bar gets a 36 dp bar starting at 6 dp.
                val inset = 6.dp.toPx()
                // Leading and Trailing bars run vertically at the left or right side. Top and
                // Bottom bars run horizontally.
                val (offset, extent) = when (look.indicatorEdge) {
                    BernEdge.Leading -> Offset(0f, inset) to Size(
                        length, size.height - inset * 2f,
                    )
                    BernEdge.Trailing -> Offset(
                        size.width - length, inset,
                    ) to Size(length, size.height - inset * 2f)
                    BernEdge.Top -> Offset(inset, 0f) to Size(
                        size.width - inset * 2f, length,
                    )
                    BernEdge.Bottom -> Offset(
                        inset, size.height - length,
                    ) to Size(size.width - inset * 2f, length)
                }
                // A corner radius of half the bar thickness gives fully rounded ends.
                drawRoundRect(
                    color = bar,
                    topLeft = offset,
                    size = extent,
                    cornerRadius = CornerRadius(length / 2f),
                )
            }
        }
        .clickable(
            interactionSource = interactions,
            indication = ripple(),
            role = Role.Tab,
            onClick = onClick,
        )
        .padding(horizontal = pad, vertical = pad * 0.75f)
    // Lays out the optional icon with a 12 dp gap, then the label, then the badge, all centred
    // vertically.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // The icon is decorative, so it has no content description; the label carries the
            // meaning.
            Icon(icon, contentDescription = null, tint = tint)
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 lets the label take the remaining width, pushing the badge to the end.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = tint,
            fontWeight = if (selected) FontWeight.Bold else null,
            style = MaterialTheme.typography.labelLarge,
        )
        // The badge shows only for a positive count. Null, zero and negative counts show nothing.
        if (badge != null && badge > 0) {
            Text(
                badge.toString(),
                color = tint,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Text with a marker bar BEHIND each line. The bar hugs each line's
 * measured text bounds; a line break splits the mark at the wrap.
 */
@Composable
fun BernMarkedText(
    text: String,
    style: TextStyle,
    color: Color,
    mark: BernColor,
    lines: Int? = null,
) {
    // Resolves the marker colour from the host palette.
    val marker = bernPalette().color(mark)
    // Text reports its layout through onTextLayout into this state, and drawBehind reads it back.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val m = Modifier.drawBehind {
        // Nothing is drawn until a layout result exists.
        val drawn = layout.value ?: return@drawBehind
        // Overhang is 20% of the font size. The width adds it twice but left is not shifted, so
        // the bar runs past the right end only. Example: a 20 px font widens the bar by 8 px.
        val overhang = style.fontSize.toPx() * 0.2f
        // One bar per laid-out line, so wrapped text gets a separate bar on each line.
        for (index in 0 until drawn.lineCount) {
            val top = drawn.getLineTop(index)
            val bottom = drawn.getLineBottom(index)
            val lineHeight = bottom - top
            val left = drawn.getLineLeft(index)
            val right = drawn.getLineRight(index)
            // The bar spans 74% to 98% of the line height. Example: a 40 px line gets a 9.6 px bar
            // starting 29.6 px below the line top.
            val barHeight = lineHeight * 0.24f
            drawRoundRect(
                color = marker,
                topLeft = Offset(left, top + lineHeight * 0.74f),
                size = Size(right - left + overhang * 2f, barHeight),
                cornerRadius = CornerRadius(barHeight / 2f),
            )
        }
    }
    // Without a line limit, maxLines is unbounded and overflow clips. With a limit, overflow ends
    // in an ellipsis.
    Text(
        text = text,
        modifier = m,
        color = color,
        style = style,
        maxLines = lines ?: Int.MAX_VALUE,
        overflow = if (lines != null) TextOverflow.Ellipsis else TextOverflow.Clip,
        onTextLayout = { layout.value = it },
    )
}

/** A fixed width and height where given, otherwise filling that axis. */
fun Modifier.bernFrame(width: Dp?, height: Dp?): Modifier {
    // A null width fills the available width; the same rule applies to height below.
    var m = if (width != null) this.width(width) else fillMaxWidth()
    m = if (height != null) m.height(height) else m.fillMaxHeight()
    return m
}

/**
 * Offsets by the content's full size, so it starts or ends just outside its own bounds. Example:
 * 200 by 100 px from Leading gives (-200, 0).
 */
private fun moveOffset(edge: BernEdge, size: IntSize): IntOffset = when (edge) {
    BernEdge.Leading -> IntOffset(-size.width, 0)
    BernEdge.Trailing -> IntOffset(size.width, 0)
    BernEdge.Top -> IntOffset(0, -size.height)
    BernEdge.Bottom -> IntOffset(0, size.height)
}

/**
 * The origin sits at the middle of the named edge, so scaling grows or shrinks toward that edge.
 */
fun BernEdge.origin(): TransformOrigin = when (this) {
    BernEdge.Leading -> TransformOrigin(0f, 0.5f)
    BernEdge.Trailing -> TransformOrigin(1f, 0.5f)
    BernEdge.Top -> TransformOrigin(0.5f, 0f)
    BernEdge.Bottom -> TransformOrigin(0.5f, 1f)
}

/** Insertion: honours the reduced-motion variant. */
@Composable
fun bernEnter(
    transition: BernTransition?,
    motion: BernMotion?,
    delay: Double = 0.0,
): EnterTransition {
    // A null transition animates nothing. Reduced motion or a missing motion falls back to a 150
    // ms fade for every transition kind.
    if (transition == null) return EnterTransition.None
    if (bernReduceMotion() || motion == null) return fadeIn(tween(150))
    // Density is needed only to turn a Slide distance into pixels.
    val density = LocalDensity.current
    return when (transition) {
        is BernTransition.Fade -> fadeIn(bernEnterSpec(motion, delay))
        is BernTransition.Grow -> when (transition.edge) {
            BernEdge.Leading -> expandHorizontally(bernEnterSpec(motion, delay), Alignment.Start)
            BernEdge.Trailing -> expandHorizontally(bernEnterSpec(motion, delay), Alignment.End)
            BernEdge.Top -> expandVertically(bernEnterSpec(motion, delay), Alignment.Top)
            BernEdge.Bottom -> expandVertically(bernEnterSpec(motion, delay), Alignment.Bottom)
        }
        is BernTransition.Move -> {
            // Remembered per transition so the same offset lambda is reused across recompositions.
            val measure = remember(transition) {
                { size: IntSize -> moveOffset(transition.edge, size) }
            }
            slideIn(bernEnterSpec(motion, delay), measure)
        }
        is BernTransition.Slide -> {
            // Converts the dp distance to whole pixels. Example: 24 dp at density 2 gives 48 px.
            val distance = with(density) { transition.distance.dp.roundToPx() }
            val measure = remember(transition, distance) {
                { _: IntSize -> slideOffset(transition.edge, distance) }
            }
            // A slide also fades in, and both parts share the same delay.
            slideIn(bernEnterSpec(motion, delay), measure) +
                fadeIn(bernEnterSpec(motion, delay))
        }
        is BernTransition.Pop -> scaleIn(
            bernEnterSpec(motion, delay), transition.from,
        ) + fadeIn(bernEnterSpec(motion, delay))
    }
}

/** An enter spec whose animation waits [delay] seconds. */
private fun <T> bernEnterSpec(motion: BernMotion, delay: Double): FiniteAnimationSpec<T> {
    // The inner spec is wrapped only when delay is positive; zero or negative delays use it
    // unchanged.
    val inner = motion.spec<T>()
    return if (delay > 0) BernDelayed(inner, delay) else inner
}

/** Removal: honours the reduced-motion variant. */
@Composable
fun bernExit(transition: BernTransition?, motion: BernMotion?): ExitTransition {
    // Exits take no delay, so every spec comes directly from motion.
    if (transition == null) return ExitTransition.None
    if (bernReduceMotion() || motion == null) return fadeOut(tween(150))
    val density = LocalDensity.current
    return when (transition) {
        is BernTransition.Fade -> fadeOut(motion.spec())
        is BernTransition.Grow -> when (transition.edge) {
            BernEdge.Leading -> shrinkHorizontally(motion.spec(), Alignment.Start)
            BernEdge.Trailing -> shrinkHorizontally(motion.spec(), Alignment.End)
            BernEdge.Top -> shrinkVertically(motion.spec(), Alignment.Top)
            BernEdge.Bottom -> shrinkVertically(motion.spec(), Alignment.Bottom)
        }
        is BernTransition.Move -> {
            val measure = remember(transition) {
                { size: IntSize -> moveOffset(transition.edge, size) }
            }
            slideOut(motion.spec(), measure)
        }
        is BernTransition.Slide -> {
            val distance = with(density) { transition.distance.dp.roundToPx() }
            val measure = remember(transition, distance) {
                { _: IntSize -> slideOffset(transition.edge, distance) }
            }
            slideOut(motion.spec(), measure) + fadeOut(motion.spec())
        }
        is BernTransition.Pop -> scaleOut(
            motion.spec(), transition.from,
        ) + fadeOut(motion.spec())
    }
}

/**
 * Unlike moveOffset, the offset is a fixed pixel distance regardless of the content's size.
 */
private fun slideOffset(edge: BernEdge, distance: Int): IntOffset = when (edge) {
    BernEdge.Leading -> IntOffset(-distance, 0)
    BernEdge.Trailing -> IntOffset(distance, 0)
    BernEdge.Top -> IntOffset(0, -distance)
    BernEdge.Bottom -> IntOffset(0, distance)
}

/** Whether appearances below play their entrance; stagger turns count only while it holds. */
val LocalBernSettled: ProvidableCompositionLocal<MutableState<Boolean>> =
    staticCompositionLocalOf { mutableStateOf(true) }

/**
 * First-appearance treatment. A staggered child waits for its turn on
 * the stagger clock; [delay] adds on top (turn + delay).
 */
@Composable
fun BernAppear(
    transition: BernTransition?,
    motion: BernMotion?,
    staggered: Boolean = false,
    delay: Double? = null,
    content: @Composable () -> Unit,
) {
    // Read every composition, but the remembered values below use only its first value.
    val settled = LocalBernSettled.current.value
    // Only staggered appearances read the clock; the others never advance its count.
    val turnClock = if (staggered) LocalBernStagger.current else null
    val reduced = bernReduceMotion()
    // Decided on first composition only, so an entrance never replays.
    val plays = remember { settled || delay != null }
    // A turn is drawn only when playing, not reduced, settled and given a clock. Example: step
    // 0.05 gives the third child in a batch 0.1 s; with a delay of 0.2 it waits 0.3 s.
    val wait = remember {
        if (plays && !reduced) {
            val turn = if (settled && turnClock != null) turnClock.turn() else 0.0
            turn + (delay ?: 0.0)
        } else {
            0.0
        }
    }
    // Once a turn is taken, nested appearances see no clock and so draw no turns of their own.
    val inner: @Composable () -> Unit = {
        if (turnClock != null) BernUnstaggered(content) else content()
    }
    // Grow scales the content on one axis instead of fading or translating it.
    if (transition is BernTransition.Grow && motion != null && !reduced) {
        // Grow scales around the transform origin on the edge's axis.
        val progress = remember { Animatable(if (plays) 0f else 1f) }
        LaunchedEffect(Unit) {
            if (!plays) return@LaunchedEffect
            // Seconds become milliseconds. Example: a wait of 0.3 sleeps 300 ms.
            if (wait > 0) kotlinx.coroutines.delay((wait * 1000).toLong())
            progress.animateTo(1f, motion.spec())
        }
        // Leading and Trailing scale on X; Top and Bottom scale on Y.
        val horizontal = transition.edge == BernEdge.Leading || transition.edge == BernEdge.Trailing
        Box(
            Modifier.graphicsLayer {
                transformOrigin = transition.edge.origin()
                // Negative progress is clamped to 0; values above 1 pass through unchanged.
                if (horizontal) scaleX = progress.value.coerceAtLeast(0f)
                else scaleY = progress.value.coerceAtLeast(0f)
            },
        ) { inner() }
        return
    }
    // Without a transition there is nothing to play, so progress starts at 1.
    val shows = plays && transition != null
    val progress = remember { Animatable(if (shows) 0f else 1f) }
    if (shows) {
        LaunchedEffect(Unit) {
            // The reduced or motionless path fades over 150 ms and skips the wait.
            if (reduced || motion == null) {
                progress.animateTo(1f, tween(150))
            } else {
                // Wait out the turn and delay, then animate 0→1 on the motion.
                if (wait > 0) {
                    kotlinx.coroutines.delay((wait * 1000).toLong())
                }
                progress.animateTo(1f, motion.spec())
            }
        }
    }
    val density = LocalDensity.current
    // A Move entrance stays opaque: the move itself is the entrance.
    val layer = if (!shows) Modifier else Modifier.graphicsLayer {
        val p = progress.value
        // Move keeps full opacity. Every other case fades with progress clamped to 0 through 1.
        alpha = if (
            transition is BernTransition.Move && !reduced && motion != null
        ) {
            1f
        } else {
            p.coerceIn(0f, 1f)
        }
        // Transforms apply only with a motion and without reduced motion, matching the fade-only
        // fallback above.
        if (!reduced && motion != null) {
            when (transition) {
                is BernTransition.Slide -> {
                    val offset = slideOffset(
                        transition.edge,
                        with(density) { transition.distance.dp.roundToPx() },
                    )
                    // Translation goes from the full offset at p = 0 to none at p = 1. Example: a
                    // 48 px Bottom slide at p = 0.25 sits 36 px down.
                    translationX = offset.x * (1f - p)
                    translationY = offset.y * (1f - p)
                }
                is BernTransition.Move -> {
                    // Uses the layer's size in pixels at draw time, so the move spans the
                    // content's current bounds.
                    val offset = moveOffset(
                        transition.edge,
                        IntSize(size.width.toInt(), size.height.toInt()),
                    )
                    translationX = offset.x * (1f - p)
                    translationY = offset.y * (1f - p)
                }
                is BernTransition.Pop -> {
                    val base = transition.from
                    // Scale goes linearly from the Pop's starting value to 1. Example: from 0.8 at
                    // p = 0.5 gives 0.9 on both axes.
                    scaleX = base + (1f - base) * p
                    scaleY = scaleX
                }
                null, is BernTransition.Fade, is BernTransition.Grow -> Unit
            }
        }
    }
    // Measures the same way as BernAppearPolicy: children stacked at top-left, sized to the widest
    // and tallest.
    Layout(content = inner, modifier = layer) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        layout(
            placeables.maxOfOrNull { it.width } ?: 0,
            placeables.maxOfOrNull { it.height } ?: 0,
        ) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}

/** The stagger clock that staggered appearances below draw their turns from. */
val LocalBernStagger: ProvidableCompositionLocal<BernStagger?> =
    staticCompositionLocalOf { null }

/** The parent-owned clock a staggered turn draws from. */
@Composable
fun rememberBernStagger(step: Double): BernStagger =
    remember { BernStagger(step) }

/** Supplies a clock to every staggered child below. */
@Composable
fun BernStaggered(clock: BernStagger, content: @Composable () -> Unit) {
    // Staggered appearances below take their turns from this clock until a BernUnstaggered clears
    // it.
    CompositionLocalProvider(LocalBernStagger provides clock, content)
}

/** Opts a subtree out of an inherited stagger. */
@Composable
fun BernUnstaggered(content: @Composable () -> Unit) {
    // Providing null means BernAppear below finds no clock and draws no turn.
    CompositionLocalProvider(LocalBernStagger provides null, content)
}

/** Animates size changes on [motion]; plain under reduced motion. */
@Composable
fun Modifier.bernReflow(motion: BernMotion): Modifier {
    // Under reduced motion, size changes snap with no animation.
    if (bernReduceMotion()) return this
    return animateContentSize(motion.spec())
}

/** The hero root's shared-transition scope, if any. */
@OptIn(ExperimentalSharedTransitionApi::class)
val LocalBernShared: ProvidableCompositionLocal<SharedTransitionScope?> =
    staticCompositionLocalOf { null }

/** The animated-visibility scope hero endpoints morph within, if any. */
val LocalBernVisibility: ProvidableCompositionLocal<AnimatedVisibilityScope?> =
    staticCompositionLocalOf { null }

/** A hero morph owns one SharedTransitionScope for the screens that share elements. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun BernHeroRoot(content: @Composable () -> Unit) {
    // The layout's scope is exposed through LocalBernShared so BernHero endpoints below can find
    // it.
    SharedTransitionLayout {
        CompositionLocalProvider(LocalBernShared provides this) { content() }
    }
}

/**
 * A hero endpoint: ONE shared element per [key]. Its bounds animate
 * on [motion], cross-fading the content; without a hero root or
 * visibility scope, or under reduced motion, the content renders
 * plainly with NO morph element.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun BernHero(key: String, motion: BernMotion, content: @Composable () -> Unit) {
    // Both scopes must be present for a morph; each comes from an enclosing provider.
    val scope = LocalBernShared.current
    val visibility = LocalBernVisibility.current
    // This fallback adds no shared element and no wrapper Box.
    if (scope == null || visibility == null || bernReduceMotion()) {
        content()
        return
    }
    with(scope) {
        // Endpoints that share this key under the same root morph into each other.
        val state = rememberSharedContentState(key = key)
        // Rebuilt only when motion changes. Every bounds change uses the same spec, whatever the
        // start and end bounds.
        val boundsTransform = remember(motion) {
            BoundsTransform { _, _ -> motion.spec<Rect>() }
        }
        // With scaleToBounds, the content is laid out once and scaled to fit the animating bounds
        // instead of being re-measured on each frame.
        Box(
            modifier = Modifier.sharedBounds(
                sharedContentState = state,
                animatedVisibilityScope = visibility,
                enter = fadeIn(motion.spec()),
                exit = fadeOut(motion.spec()),
                boundsTransform = boundsTransform,
                resizeMode = SharedTransitionScope.ResizeMode.scaleToBounds(),
            ),
        ) { content() }
    }
}
