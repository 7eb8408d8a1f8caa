package dev.bern.runtime

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Null outside a BernScaleBox.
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
    SubcomposeLayout(Modifier.clipToBounds()) { constraints ->
        val frameWPx = width.roundToPx().coerceAtLeast(1)
        val frameHPx = height.roundToPx().coerceAtLeast(1)
        // Fit into the bounded axes; with no bound at all the frame stays 1:1.
        val scale = if (constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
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
        // A bounded axis takes the full max size, so the spare room along the looser axis becomes
        // bleed.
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
        // A zero max size gives scale 0, and dividing by it would make the bleed infinite, so the
        // bleed falls back to zero.
        val validScale = scale > 0f && scale.isFinite()
        // Bleed per side, in frame units: half of the spare room once scaled back.
        val room = BernSceneRoom(
            width,
            height,
            if (validScale) ((usedW / scale - frameWPx) / 2f).coerceAtLeast(0f).toDp() else 0.dp,
            if (validScale) ((usedH / scale - frameHPx) / 2f).coerceAtLeast(0f).toDp() else 0.dp,
        )
        val placeable = subcompose(Unit) {
            CompositionLocalProvider(LocalBernSceneRoom provides room) {
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    content()
                }
            }
        }.first()
            .measure(Constraints.fixed(frameWPx, frameHPx))
        layout(usedW, usedH) {
            // Scaling from the top-left corner keeps the translation simple: with a 100×50 frame
            // in 300×300, scale is 3, the scaled frame is 300×150, so translationY is (300−150)/2
            // = 75.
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
    if (motion == null || bernReduceMotion()) return target
    val animated by animateDpAsState(target, motion.spec(), label = "bleed")
    // Clamped in case the animation spec overshoots below zero.
    return animated.coerceAtLeast(0.dp)
}
