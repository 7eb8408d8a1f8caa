package dev.bern.runtime

import androidx.compose.ui.unit.Dp

/**
 * A bar's declared outline: whether it is a capsule, and its height if one is set.
 */
class BernShape private constructor(val capsule: Boolean, val height: Dp?)
