package dev.bern.runtime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal object `ComposableSingletons$BernRuntimeKt` {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts; the null contentDescription hides it
     * from accessibility services.
     */
    internal val `lambda$-1600278951`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    internal val `lambda$-1230621232`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = BernText.string("bern.window.done"),
        )
    }

    /**
     * Row-scoped button labels, each looked up from BernText by key when composed.
     */
    internal val `lambda$1893707403`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.close.save"))
    }

    internal val `lambda$1588841906`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.close.cancel"))
    }

    internal val `lambda$1916448242`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = BernText.string("bern.alert.ok"))
    }

    /**
     * OK action for the failure alert: clicking passes null to BernHost.setFailure, which clears
     * the current failure.
     */
    internal val `lambda$264741199`: @Composable () -> Unit = @Composable {
        TextButton(
            onClick = remember {
                val boxedLambda: () -> Unit = {
                    BernHost.setFailure(null)
                }
                boxedLambda
            },
            content = `lambda$1916448242`,
        )
    }

    internal val `lambda$362220491`: @Composable () -> Unit = @Composable {
        Text(text = BernText.string("bern.alert.failed"))
    }
}
