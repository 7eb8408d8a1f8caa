/*
 * Names the three fit modes a video node can use: Contain, Cover and Fill.
 */
package dev.bern.runtime

enum class BernVideoFit { Contain, Cover, Fill }
