/*
 * Requests focus for the node attached to the given requester.
 */
package dev.bern.runtime

import androidx.compose.ui.focus.FocusRequester

internal fun requestBernToolbarSearchFocus(focus: FocusRequester) {
    focus.requestFocus()
}
