package dev.bern.runtime

/** The actions one mounted control answers. */
class BernControlActions(
    val activate: (() -> Unit)? = null,
    val edit: ((String) -> Unit)? = null,
    val submit: (() -> Unit)? = null,
    val setBool: ((Boolean) -> Unit)? = null,
    val setNumber: ((Double) -> Unit)? = null,
    val select: ((String) -> Boolean)? = null,
    val back: (() -> Boolean)? = null,
    val value: (() -> String)? = null,
    val focus: (() -> Unit)? = null,
    val setFile: ((String) -> Unit)? = null,
    /** Kinds of files [setFile] accepts. */
    val fileKinds: String = "any",
)
