package dev.bern.runtime

import kotlin.collections.emptyMap

/**
 * Shared single instance; assigning styles replaces the whole read-only map at once.
 */
object BernTypography {
    /**
     * Map of text style name → (weight name, font size). Empty until filled.
     */
    var styles: Map<String, Pair<String, Double>> = emptyMap()
}
