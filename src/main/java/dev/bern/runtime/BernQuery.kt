/*
 * Binds one indexed query to a window through BernHost and exposes its result as
 * Compose-observable phase. want opens the subscription once per window generation, registers a
 * control whose activate retries and whose value reports summary, and sends a request only when
 * the parameter bytes differ from the last ones sent. Results arrive both from the synchronous
 * request reply and from the subscription callback, and both paths go through receive. close
 * releases the subscription and resets the stored params and version, so the next want reopens and
 * re-requests.
 */
package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BernQuery<T>(
    private val index: Int,
    private val decode: (BernReader) -> T
) {
    var phase by mutableStateOf<BernQueryPhase<T>>(BernQueryPhase.Idle)
        private set
    /** Optional element count appended to the summary. */
    var count: ((T) -> Int)? = null
    private var subscription: Long? = null
    private var generation: Long = 0
    private var version: Long = 0
    private var requested: ByteArray? = null
    private val control = Any()

    fun want(window: BernWindowContext, params: ByteArray, target: String) {
        // A window generation of 0 makes want do nothing.
        if (window.generation == 0L) return
        try {
            // A subscription opened under an older window generation is closed so it can be
            // reopened for the current one.
            if (subscription != null && generation != window.generation) close()
            if (subscription == null) {
                subscription = BernHost.queryOpen(window, index) { receive(it) }
                generation = window.generation
                BernHost.controls.register(control, BernControlEntry(target, window.id, "query", "", true, BernControlActions(activate = { retry() }, value = { summary() })))
            }
            // requested is null after close or before the first request, and contentEquals with
            // null is false, so a request is always sent then.
            if (!params.contentEquals(requested)) request(params)
        } catch (failure: BernCommandFailure) {
            phase = BernQueryPhase.Failed(null, failure.code, failure.message)
        }
    }

    private fun request(params: ByteArray) {
        val id = subscription ?: return
        requested = params
        val reader = BernReader(BernNative.queryRequest(BernHost.handle, id, params))
        // A nonzero status byte is followed by an error code and a message; otherwise the reply
        // carries a revisioned phase payload.
        if (reader.u8() != 0) phase = BernQueryPhase.Failed(null, reader.text(), reader.text())
        else receive(reader)
    }

    fun retry() { requested?.let(this::request) }

    fun close() {
        subscription?.let(BernHost::queryClose)
        subscription = null
        requested = null
        version = 0
        BernHost.controls.remove(control)
    }

    private fun receive(bytes: ByteArray) { receive(BernReader(bytes)) }

    private fun receive(reader: BernReader) {
        try {
            val revision = reader.u64()
            // Only strictly older revisions are dropped, so an equal revision replaces the current
            // phase, and after close (version 0) any revision is accepted.
            if (revision < version) return
            val next = when (reader.u8()) {
                0 -> BernQueryPhase.Idle
                1 -> BernQueryPhase.Loading
                2 -> BernQueryPhase.Ready(decode(reader))
                3 -> BernQueryPhase.Refreshing(decode(reader))
                // A flag byte of 1 means the failure carries the previous data, decoded before the
                // code and message.
                4 -> BernQueryPhase.Failed(if (reader.u8() == 1) decode(reader) else null, reader.text(), reader.text())
                else -> throw BernDecodeError("unknown query phase")
            }
            // version and phase change only after the payload decodes fully; a decode exception
            // leaves version unchanged and sets an invalid_state failure.
            version = revision
            phase = next
        } catch (error: Exception) { phase = BernQueryPhase.Failed(null, "invalid_state", error.toString()) }
    }

    /**
     * If count returns 3 for the data, the suffix is " (3)"; without count it is empty.
     */
    private fun sizeSuffix(datum: T): String = count?.let { " (${it(datum)})" }.orEmpty()

    fun summary(): String = when (val state = phase) {
        BernQueryPhase.Idle -> "idle"
        BernQueryPhase.Loading -> "loading v$version"
        is BernQueryPhase.Ready -> "ready v$version${sizeSuffix(state.data)}"
        is BernQueryPhase.Refreshing -> "refreshing v$version${sizeSuffix(state.data)}"
        is BernQueryPhase.Failed -> "failed v$version ${state.code}: ${state.message}${state.previous?.let(::sizeSuffix).orEmpty()}"
    }
}
