/*
 * Asks the given focus requester to move focus to its element.
 */
package dev.bern.runtime

import androidx.compose.ui.focus.FocusRequester

private fun requestPaletteFocus(focus: FocusRequester) {
    focus.requestFocus()
}
