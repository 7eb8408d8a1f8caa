/*
 * Holds an optional `at` value alongside a required `from`–`to` pair of floats.
 */
package dev.bern.runtime

data class BernRailSpot(val at: Float?, val from: Float, val to: Float)
