package dev.bern.runtime

/** A pattern's bands and whether it is woven as a twill. */
data class BernPatternDef(val bands: List<BernBand>, val twill: Boolean)
