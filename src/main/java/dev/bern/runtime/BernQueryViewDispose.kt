/*
 * Closes the wrapped query when the Compose effect is disposed.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

public class BernQueryViewDispose(private val query: BernQuery<*>) : DisposableEffectResult {
    override fun dispose() { query.close() }
}
