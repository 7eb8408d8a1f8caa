package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * The viewport's bounds, held as observable Compose state.
 */
class BernViewport {
    /**
     * Starts at Rect.Zero, so readers see zero size until assigned; writes notify Compose readers.
     */
    var bounds by mutableStateOf(Rect.Zero)
}
