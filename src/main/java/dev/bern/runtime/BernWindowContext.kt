package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** The app's per-window handle. */
class BernWindowContext internal constructor(
    val kind: Int,
    val kindID: String,
    val isSettings: Boolean,
    val sessions: List<BernSessionState>,
) {
    var closeCheck: BernCloseCheck? = null

    init {
        // Each session gets its back-reference to this window as soon as the context is
        // constructed.
        sessions.forEach { it.window = this }
    }

    var generation by mutableStateOf(0L)
        private set
    var id by mutableStateOf("")
        private set
    var underBars by mutableStateOf(0)

    /**
     * The pending host-mediated close request, if a close was blocked. Cleared when the window is
     * attached under a new generation.
     */
    var pendingClose by mutableStateOf<BernPendingClose?>(null)

    val fullscreen: Boolean = true

    var idle by mutableStateOf(false)

    /** Registered idle areas, each with its wait time. */
    internal val idleAreas = mutableStateMapOf<Any, Double>()

    /** Wait times of the idle areas currently under the pointer. */
    internal val idleAreasHovered = mutableStateMapOf<Any, Double>()

    internal var mouse by mutableStateOf(false)

    var measuredWidth by mutableStateOf<Double?>(null)

    var measuredHeight by mutableStateOf<Double?>(null)

    val chrome = mutableStateListOf<BernChromeEntry>()

    /**
     * With a pointer over registered idle areas, the shortest hovered wait (null if none is
     * hovered); otherwise [idleAfter].
     */
    internal fun idleWait(idleAfter: Double): Double? {
        // With areas registered, the pointer must be over one for a wait to apply. Null means it
        // is outside all of them. Example: hovered waits 2.0 and 5.0 give 2.0.
        if (mouse && idleAreas.isNotEmpty()) {
            return idleAreasHovered.values.minOrNull()
        }
        return idleAfter
    }

    internal var estimatedWidth: Double = 0.0

    internal var estimatedHeight: Double = 0.0

    /** Measured size when available, else the estimate. */
    val short: Boolean get() = (measuredHeight ?: estimatedHeight) < BernHost.layouts.compact

    /**
     * The size class comes from the width, using the measured value when present and the estimate
     * otherwise.
     */
    val size: String get() = BernHost.layouts.sizeOf(measuredWidth ?: estimatedWidth)

    val compact: Boolean get() = size == "compact"

    val medium: Boolean get() = size == "medium"

    val expanded: Boolean get() = size == "expanded"

    val large: Boolean get() = size == "large"

    /** Mirrors [BernHost.television]. */
    val tv: Boolean get() = BernHost.television

    /** Mirrors [BernHost.keyboard]. */
    val keyboard: Boolean get() = BernHost.keyboard

    /** This window kind's display name, or empty if the kind is unknown. */
    val title: String
        get() = BernHost.kinds.firstOrNull { it.id == kindID }?.let { BernText.string(it.title) } ?: ""

    internal fun attached(generation: Long, id: String) {
        // The comparison must run before the assignment below. Reattaching under the same
        // generation keeps a pending close.
        if (generation != this.generation) pendingClose = null
        this.generation = generation
        this.id = id
    }

    /**
     * Returns the first session of the given type. Throws NoSuchElementException when none
     * matches.
     */
    fun <S : BernSessionState> session(type: Class<S>): S = sessions.first { type.isInstance(it) } as S

    /** Write a session field to the host. */
    fun set(session: Int, field: Int, encode: (BernWriter) -> Unit) = BernHost.sessionSet(this, session, field, encode)
}
