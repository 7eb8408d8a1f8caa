package dev.bern.runtime

import androidx.compose.ui.unit.Dp

/** Runtime declarative bounds in `dp`. */
data class BernSceneRoom(
    val width: Dp,
    val height: Dp,
    val x: Dp,
    val y: Dp,
)
