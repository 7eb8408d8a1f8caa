/*
 * Holds a height plus x and y offsets in Dp, behind a private constructor.
 */
package dev.bern.runtime

import androidx.compose.ui.unit.Dp

class BernRows private constructor(val height: Dp, val x: Dp, val y: Dp)
