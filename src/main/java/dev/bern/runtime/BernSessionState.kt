package dev.bern.runtime

/**
 * A session state record. Each subclass decodes its own fields in [load].
 */
abstract class BernSessionState(val index: Int) {
    /**
     * Starts null, and nothing in this class sets it.
     */
    var window: BernWindowContext? = null
    /** Read this record's fields from [reader]. */
    @Throws(BernDecodeError::class)
    abstract fun load(reader: BernReader)
}
