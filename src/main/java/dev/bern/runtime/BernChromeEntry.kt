package dev.bern.runtime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Chrome configuration for a destination — what the app bar should show.
 * Plain holder (not itself a `MutableState`); the individual fields are
 * backed by snapshot state.
 */
class BernChromeEntry {
    /** Null means "this destination contributes no title". */
    var title by mutableStateOf<String?>(null)

    /** Null means "no back affordance". */
    var back by mutableStateOf<(() -> Unit)?>(null)

    /** Null means "empty leading slot". */
    var leading by mutableStateOf<(@Composable RowScope.() -> Unit)?>(null)

    /** Null means "no trailing actions". */
    var actions by mutableStateOf<(@Composable RowScope.() -> Unit)?>(null)
}
