/*
 * Holds Compose slot content as lambdas built once in a singleton: decorative search and check
 * icons, an empty slot and RowScope retry labels.
 */
package dev.bern.runtime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BernViewSlots {
    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * All three check icons draw the same glyph without a description, yet each field is its own
     * lambda object.
     */
    internal val checkIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    internal val secondCheckIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    /**
     * Draws nothing, for slots that must receive content.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable {
    }

    /**
     * The RowScope receiver fits row-content slots such as a Material3 Button; the label text
     * comes from BernText for the retry key.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.query.retry"))
    }

    internal val secondRetryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.query.retry"))
    }

    internal val thirdCheckIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }
}
