package dev.bern.runtime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BernViewsKt` {
    /**
     * Icons in this object pass a null contentDescription, so accessibility services treat them as
     * decoration.
     */
    internal val `lambda$949343394`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    internal val `lambda$-1215733983`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    internal val `lambda$201360842`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    /**
     * Emits no UI; invoking it composes nothing.
     */
    internal val `lambda$-915753049`: @Composable () -> Unit = @Composable {
    }

    /**
     * Both retry labels read the same "bern.query.retry" key, so changing that string changes
     * both.
     */
    internal val `lambda$590902870`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.query.retry"))
    }

    internal val `lambda$1429919029`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.query.retry"))
    }

    internal val `lambda$2108970194`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }
}
