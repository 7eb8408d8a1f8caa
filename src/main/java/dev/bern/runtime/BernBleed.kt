package dev.bern.runtime

import androidx.compose.ui.unit.Dp

/**
 * Fully-resolved bleed layout: whether it is on, its position and size,
 * and an optional motion.
 */
data class BernBleed(
    val on: Boolean,
    val x: Dp,
    val y: Dp,
    val width: Dp,
    val height: Dp,
    val motion: BernMotion?,
)
