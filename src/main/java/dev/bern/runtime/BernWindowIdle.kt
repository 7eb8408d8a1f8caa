/*
 * Marks the window not idle, then idle after the given seconds. With null seconds it stays not
 * idle.
 */
package dev.bern.runtime

import kotlinx.coroutines.delay

suspend fun idleFor(context: BernWindowContext, seconds: Double?) {
    context.idle = false
    if (seconds == null) return
    // For example, 1.5 seconds becomes a 1500 ms delay.
    delay((seconds * 1000).toLong())
    context.idle = true
}
