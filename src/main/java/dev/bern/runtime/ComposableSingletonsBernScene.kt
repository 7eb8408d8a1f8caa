package dev.bern.runtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BernSceneKt` {
    /**
     * Search glyph is decorative; a null contentDescription keeps accessibility services from
     * announcing it.
     */
    internal val `lambda$1103317544`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * Close glyph is announced using the localized "bern.window.done" string.
     */
    internal val `lambda$-1506073180`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = BernText.string("bern.window.done"),
        )
    }
}
