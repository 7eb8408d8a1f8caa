package dev.bern.runtime

/** Normalizes a value into a key: primitives pass through, anything else becomes its string form. */
object BernKey {
    /**
     * A null value and the string "null" produce the same key; Float becomes a string.
     */
    fun of(value: Any?): Any? = when (value) {
        is String, is Long, is Int, is Double, is Boolean -> value
        null -> "null"
        else -> value.toString()
    }
}
