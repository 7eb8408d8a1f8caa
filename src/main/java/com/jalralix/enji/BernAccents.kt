/*
 * Maps an accent name, ignoring underscores and case, to a fixed color, or to null.
 */
package com.jalralix.enji

import dev.bern.runtime.BernColor
import java.util.Locale

object BernAccents {
    fun color(name: String): BernColor? = when (name.replace("_", "").lowercase(Locale.ROOT)) {
        "enji" -> BernColor.Fixed(0xFF0732L, 0xFF0732L)
        else -> null
    }
}
