/*
 * Lists three prominence levels, whose declaration order fixes their ordinals.
 */
package dev.bern.runtime

enum class BernProminence {
    Standard,
    Prominent,
    Plain
}
