package dev.bern.runtime

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide motion state: whether the system has animations turned off,
 * and whether any registered token currently asks for reduced motion.
 */
object BernMotionState {
    /**
     * Tokens are keyed by equals and hashCode, and each must be removed to stop counting.
     */
    private val holders = HashMap<Any, Boolean>()
    var reduced by mutableStateOf(false)
        private set
    var system by mutableStateOf(false)
        private set

    fun set(token: Any, on: Boolean) {
        // put returns the previous value, so reduced is only recomputed when this token's value
        // changes.
        if (holders.put(token, on) != on) reduced = holders.values.any { it }
    }

    fun remove(token: Any) {
        // Recompute only if the token was registered.
        if (holders.remove(token) != null) reduced = holders.values.any { it }
    }

    fun readSystem(context: Context) {
        // Animator duration scale 0 is Android's "remove animation".
        val off = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
        // Assign only on change to avoid needless state notifications.
        if (off != system) system = off
    }
}
