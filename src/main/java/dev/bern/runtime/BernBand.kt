package dev.bern.runtime

/** One edge band. [color] null means "no band on this edge". */
data class BernBand(val color: BernColor?, val width: Double, val opacity: Double)
