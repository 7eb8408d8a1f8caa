package dev.bern.runtime

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import kotlinx.coroutines.delay
import kotlin.math.min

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
            // The modal stays 32 dp narrower than the container; e.g. maxWidth 360 and widthDp 400
            // give 328. It never goes below 0.
            val w = min(widthDp, maxWidth.value - 32f).coerceAtLeast(0f)
            val h = (maxHeight.value - 32f).coerceAtLeast(0f)
            // An unspecified Dp is NaN, which this check detects.
            val heightSpecified = !heightDp.dp.isUnspecified
            if (heightSpecified) {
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
            val innerModifier =
                if (fullscreen) {
                    // Fullscreen covers the system bars, so the content is padded clear of them.
                    Modifier.statusBarsPadding().navigationBarsPadding()
                } else {
                    Modifier
                }
            Box(modifier = innerModifier, contentAlignment = Alignment.TopStart) {
                // Content inside the modal sees null for LocalBernShared, not the surrounding
                // value.
                CompositionLocalProvider(LocalBernShared provides null) {
                    content()
                }
            }
        }
    }
    if (animatedScope != null) {
        // With an outer scope the modal follows the parent's visibility transition; a null
        // transition means no animation.
        surface(sizeModifier.then(with(animatedScope) { Modifier.animateEnterExit(enter = enterAnimation ?: EnterTransition.None, exit = exitAnimation ?: ExitTransition.None) }))
    } else {
        // Without an enter animation the modal starts visible; otherwise it animates in once.
        val state = remember { MutableTransitionState(initialState = enterAnimation == null).apply { targetState = true } }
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
        val natural =
            try {
                measurable.maxIntrinsicHeight(constraints.maxWidth)
            } catch (_: IllegalStateException) {
                bound
            }
        // bound already lies within the incoming constraints, so it is never below minHeight and
        // coerceIn cannot throw.
        val height = natural.coerceIn(constraints.minHeight, bound)
        // Measuring at a fixed height makes the content take exactly the chosen height.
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
    // A new action lambda on recomposition is picked up without restarting the timer.
    val currentAction by rememberUpdatedState(action)
    // Changing enabled or interval cancels the running loop and starts a new one, so the next
    // firing comes a full interval after the change.
    LaunchedEffect(enabled, interval) {
        if (!enabled) return@LaunchedEffect
        // Intervals under 0.05 s are raised to 0.05 s, so 0 or a negative value gives 50 ms rather
        // than a tight loop; 1.5 gives 1500 ms.
        val millis = ((interval.coerceAtLeast(0.05)) * 1000.0).toLong()
        while (true) {
            delay(millis)
            currentAction()
        }
    }
}
