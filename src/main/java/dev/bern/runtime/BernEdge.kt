package dev.bern.runtime

/** A side of a box, with the horizontal sides named by layout direction. */
enum class BernEdge { Leading, Trailing, Top, Bottom }
