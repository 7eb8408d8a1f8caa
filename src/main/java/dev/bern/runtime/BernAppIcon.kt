package dev.bern.runtime

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Switches the launcher icon to the alias [chosen] within [aliases]. The
 * change is not applied during composition; it is applied each time the
 * lifecycle reaches `ON_STOP`, using the latest [chosen] value at that moment.
 */
@Composable
fun BernIconChoice(chosen: String, aliases: List<String>) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // `rememberUpdatedState` lets the ON_STOP callback read the freshest
    // chosen value while the effect below stays keyed on the lifecycle only.
    val chosenIconState = rememberUpdatedState(chosen)

    // Keyed on the lifecycle only, so a new owner disposes the old observer before one is added to
    // the new lifecycle.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                bernApplyIcon(context, chosenIconState.value, aliases)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/** Applies [chosen] to the `<activity-alias>` entries in [aliases],
 *  with `PackageManager.DONT_KILL_APP` — see [BernIconChoice] for why this
 *  runs on ON_STOP, not inline. */
private fun bernApplyIcon(context: Context, chosen: String, aliases: List<String>) {
    val packageManager = context.packageManager
    // If chosen matches no alias, every alias ends up disabled.
    for (alias in aliases) {
        val component = ComponentName(context.packageName, alias)
        val current = packageManager.getComponentEnabledSetting(component)
        // Only call setComponentEnabledSetting when the state needs to
        // change; an alias in its default state counts as enabled only if
        // it is the first one.
        val wantedEnabled = alias == chosen
        val currentlyEnabled = when (current) {
            // An alias never set explicitly counts as enabled only when it is first, so the first
            // alias must be the one the manifest enables; first() cannot throw since the loop runs
            // only on a non-empty list.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> alias == aliases.first()
            else -> current == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        // Skips the package-manager write when the state already matches.
        if (currentlyEnabled == wantedEnabled) continue
        packageManager.setComponentEnabledSetting(
            component,
            if (wantedEnabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
