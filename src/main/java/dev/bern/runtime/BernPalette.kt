package dev.bern.runtime

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Resolves Bern colors against the live Material 3 scheme: roles map to scheme colors, fixed
// colors pick their light or dark value as opaque colors.
class BernPalette(private val scheme: ColorScheme, private val dark: Boolean) {

    fun color(color: BernColor): Color = when (color) {
        is BernColor.Role -> role(color.role)
        is BernColor.Fixed -> Color(0xFF000000 or if (dark) color.dark else color.light)
    }

    fun role(role: String): Color = when (role) {
        "accent" -> scheme.primary
        "on_accent" -> scheme.onPrimary
        "surface.canvas" -> scheme.background
        "surface.raised" -> scheme.surfaceContainerHigh
        "surface.panel" -> scheme.surfaceContainer
        "text.primary" -> scheme.onSurface
        "text.secondary" -> scheme.onSurfaceVariant
        "text.placeholder" -> scheme.onSurfaceVariant.copy(alpha = 0.6f)
        "selection.background" -> scheme.secondaryContainer
        "selection.foreground" -> scheme.onSecondaryContainer
        "status.error" -> scheme.error
        "status.warning" -> if (dark) Color(0xFFFFB74D) else Color(0xFFE65100)
        "status.success" -> if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)
        "focus.indicator" -> scheme.primary
        "control.track" -> scheme.onSurface.copy(alpha = 0.12f)
        "control.thumb" -> Color.White
        "control.border" -> scheme.outlineVariant
        "fill.strong" -> scheme.onSurface.copy(alpha = 0.12f)
        "fill.subtle" -> scheme.onSurface.copy(alpha = 0.06f)
        "disabled.foreground" -> scheme.onSurface.copy(alpha = 0.38f)
        "disabled.surface" -> scheme.onSurface.copy(alpha = 0.06f)
        "icon.primary" -> scheme.onSurface
        "icon.secondary" -> scheme.onSurfaceVariant
        // Unknown roles fall back to the surface text color.
        else -> scheme.onSurface
    }

    // What text that rests ON this color reads — selection text on a selected fill, accent glyphs
    // on the accent, status glyphs on their status; fixed colors get dark or white by luminance.
    fun onTop(color: BernColor): Color = when {
        // Order matters: the specific roles must be tested before the generic status and Role
        // branches.
        color == BernColor.Role("accent") -> scheme.onPrimary
        color == BernColor.Role("selection.background") -> scheme.onSecondaryContainer
        // Any "status." role, including roles that role() itself does not know, gets dark or
        // white by the luminance of its status color, as fixed colors do.
        color is BernColor.Role && color.role.startsWith("status.") ->
            if (this.color(color).luminance() > 0.4f) Color(0xFF111114) else Color.White
        color is BernColor.Role -> scheme.onSurface
        // Only Fixed colors reach this point. Light colors, with luminance above 0.4, get
        // near-black text.
        this.color(color).luminance() > 0.4f -> Color(0xFF111114)
        else -> Color.White
    }
}
