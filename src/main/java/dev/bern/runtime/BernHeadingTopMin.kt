package dev.bern.runtime

import kotlin.math.min

/**
 * A reusable two-int function object that returns the smaller argument.
 */
private object BernHeadingTopMin : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int): Int = min(first, second)
}
