package dev.bern.runtime

import androidx.compose.foundation.layout.PaddingValues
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
        var look = base
        var motion: BernMotion? = null
        // Later layers cover earlier ones, so disabled wins over pressed, which wins over hover
        // and selected.
        for ((on, layer) in listOf(
            selected to this.selected,
            (hover && enabled) to this.hover,
            (pressed && enabled) to this.pressed,
            (!enabled) to this.disabled,
        )) {
            if (on && layer != null) {
                look = look.coveredBy(layer)
                // A later active layer's motion replaces an earlier one's.
                layer.motion?.let { motion = it }
            }
        }
        return look to (motion ?: settle)
    }

    // Content padding: the explicit padding (halved vertically), otherwise
    // by control size.
    val insets: PaddingValues
        get() = padding?.let {
            // A padding of 12 gives 12dp horizontally and 6dp vertically.
            PaddingValues(it.toFloat().dp, (it / 2.0).toFloat().dp)
        } ?: when (size) {
            BernControlSize.Small -> PaddingValues(10.dp, 4.dp)
            BernControlSize.Large -> PaddingValues(22.dp, 12.dp)
            BernControlSize.ExtraLarge -> PaddingValues(28.dp, 16.dp)
            else -> PaddingValues(16.dp, 8.dp)
        }
}
