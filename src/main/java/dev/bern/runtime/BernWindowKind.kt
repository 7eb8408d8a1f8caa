package dev.bern.runtime

/** A window kind as the host presents it. */
class BernWindowKind(
    val id: String,
    val title: String,
    val isSettings: Boolean,
    val isDialog: Boolean = false,
    val width: Double? = null,
    val height: Double? = null,
)
