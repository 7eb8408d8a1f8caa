/*
 * Returns its argument unchanged, and can be called only from coroutine code.
 */
package dev.bern.runtime

private suspend fun bernScrollPassThrough(pass: Boolean): Boolean = pass
