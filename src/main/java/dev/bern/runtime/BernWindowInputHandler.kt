/*
 * Builds a pointer input handler that runs watchInput for the window inside one pointer event
 * scope.
 */
package dev.bern.runtime

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

fun windowInputHandler(context: BernWindowContext, input: MutableLongState): PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        watchInput(context, input)
    }
}
