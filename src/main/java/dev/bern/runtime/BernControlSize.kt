package dev.bern.runtime

/** Sizes a control can take. */
enum class BernControlSize { Small, Regular, Large, ExtraLarge }
