/*
 * Lists three anchor positions for a rail: Start, Center and End.
 */
package dev.bern.runtime

enum class BernRailAnchor { Start, Center, End }
