/*
 * Keeps two icon lambdas in a singleton, so each is built once and every caller gets the same
 * instance.
 */
package dev.bern.runtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object BernFeatureSlots {
    /**
     * Decorative: the null description hides it from accessibility services.
     */
    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * Unlike searchIcon, this icon is announced, using text from BernText.
     */
    internal val doneIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = BernText.string("bern.window.done"),
        )
    }
}
