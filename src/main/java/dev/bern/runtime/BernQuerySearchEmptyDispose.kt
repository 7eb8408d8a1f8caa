/*
 * On disposal, calls the searchEmpty callback with null.
 */
package dev.bern.runtime

import androidx.compose.runtime.DisposableEffectResult

public class BernQuerySearchEmptyDispose(
    private val searchEmpty: (Any?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() { searchEmpty(null) }
}
