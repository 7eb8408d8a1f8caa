/*
 * Holds a pointer position as Compose state, so readers of at recompose when it changes, alongside
 * an internal layout root.
 */
package dev.bern.runtime

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class BernPointer {
    private val atState = mutableStateOf<Offset?>(null)

    var at: Offset?
        get() = atState.value
        set(value) { atState.value = value }

    internal var root: LayoutCoordinates? = null
}
