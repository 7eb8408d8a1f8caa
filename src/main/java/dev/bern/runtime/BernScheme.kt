package dev.bern.runtime

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LocalBernDark = staticCompositionLocalOf { false }

/** The Material scheme for the resolved theme; the host's accent, when set, becomes its primary. */
@Composable
fun BernScheme(dark: Boolean, content: @Composable () -> Unit) {
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val palette = BernPalette(base, dark)
    val scheme = BernThemeState.accent?.let { accent ->
        base.copy(primary = palette.color(accent), onPrimary = palette.onTop(accent))
    } ?: base
    CompositionLocalProvider(LocalBernDark provides dark) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Whether the current theme is dark. */
@Composable
fun bernDark(): Boolean = LocalBernDark.current

/** The runtime's own surface roles. */
enum class BernColorRole { modal, line }

@Composable
fun bernColor(role: BernColorRole): Color = when (role) {
    BernColorRole.modal -> MaterialTheme.colorScheme.surfaceContainerHigh
    BernColorRole.line -> MaterialTheme.colorScheme.outlineVariant
}
