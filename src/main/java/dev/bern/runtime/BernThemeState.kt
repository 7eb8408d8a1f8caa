package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds appearance and accent as Compose state, so readers recompose when either changes; both
 * start null.
 */
object BernThemeState {
    var appearance by mutableStateOf<String?>(null)
    var accent by mutableStateOf<BernColor?>(null)
}
