package dev.bern.runtime

/**
 * One candidate row in the mounted palette: its vertical position and the
 * action run when it is chosen.
 */
class BernPaletteEntry(var top: Float, var activate: () -> Unit)
