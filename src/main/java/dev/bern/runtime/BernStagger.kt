package dev.bern.runtime

import android.os.Handler
import android.os.Looper

/**
 * Hands out staggered delays: each call returns the step times a running
 * count and advances it; the count goes back to zero once the main thread
 * reaches the reset posted by the first call of a batch.
 */
class BernStagger(private val step: Double) {
    private var next = 0
    private var resetting = false

    fun turn(): Double {
        val delay = next * step
        next += 1
        // Only the first call of a batch posts the reset, so later calls in the same turn keep
        // counting; with step 0.05 they get 0, 0.05, 0.1.
        if (!resetting) {
            resetting = true
            main.post {
                next = 0
                resetting = false
            }
        }
        return delay
    }

    private companion object {
        // Main-thread handler that runs the count reset.
        val main = Handler(Looper.getMainLooper())
    }
}
