package dev.bern.runtime

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ServiceLoader

/**
 * The engine behind [BernNative], running in this process: it holds the app's states and their
 * revision, answers every command token once, keeps each window kind's sessions, and sends every
 * change back through the [bridge] on the main looper. Its calls arrive on the main thread.
 */
class BernCore internal constructor(val bridge: BernBridge, val app: BernApp, val resources: File) {
    private var revision = 0L
    private var generations = 0L
    /** Each window kind's session records, one encoding per field; they outlive the window. */
    private val records = HashMap<Int, List<MutableList<ByteArray>>>()
    /** The live generation of each open window kind. */
    private val open = HashMap<Int, Long>()
    /** The last facts each open window kind reported: bit 1 visible, bit 2 focused. */
    val facts = HashMap<Int, Int>()
    val media = BernCoreMedia(this)

    /** The current states at the current revision. */
    fun snapshot(): ByteArray = BernWriter().apply { u64(revision); app.states(this) }.bytes()

    /** Broadcasts the states as a new revision. */
    fun publish() {
        revision += 1
        bridge.state(snapshot())
    }

    fun dispatch(command: Int, params: ByteArray, token: Long) {
        var answered = false
        val reply = { failure: BernCommandFailure? ->
            if (!answered) {
                answered = true
                bridge.reply(token, replyFrame(failure))
            }
        }
        try {
            app.command(command, BernReader(params), reply)
        } catch (failure: BernCommandFailure) {
            reply(failure)
        } catch (problem: Exception) {
            reply(BernCommandFailure("invalid_params", problem.toString()))
        }
    }

    fun windowOpened(kind: Int): ByteArray {
        if (kind !in app.kinds.indices) return status(BernCommandFailure("target_not_found", "no window kind $kind"))
        val sessions = records.getOrPut(kind) { app.sessions(kind).map { it.toMutableList() } }
        generations += 1
        open[kind] = generations
        val out = ByteArrayOutputStream()
        out.write(BernWriter().apply { u8(0); u64(generations); text(app.kinds[kind]); u32(sessions.size) }.bytes())
        sessions.forEachIndexed { slot, fields ->
            out.write(BernWriter().apply { u32(slot) }.bytes())
            fields.forEach { out.write(it) }
        }
        return out.toByteArray()
    }

    fun windowClosed(kind: Int, generation: Long) {
        if (open[kind] == generation) {
            open.remove(kind)
            facts.remove(kind)
        }
    }

    /** True when window kind [kind] is open under [generation]. */
    fun isOpen(kind: Int, generation: Long) = open[kind] == generation

    fun windowFacts(kind: Int, generation: Long, actions: Int): Long {
        if (isOpen(kind, generation)) facts[kind] = actions
        return 0L
    }

    /** No window asks for confirmation here: a request closes the window at once. */
    fun windowRequestClose(kind: Int, generation: Long): ByteArray {
        if (!isOpen(kind, generation)) return status(BernCommandFailure("target_not_found", "the window is not open"))
        windowClosed(kind, generation)
        return byteArrayOf(0, 0)
    }

    /** With no confirmations ever pending, every confirmation is stale. */
    fun windowConfirmClose(): ByteArray =
        status(BernCommandFailure("stale_confirmation", "no close is waiting for confirmation"))

    fun sessionSet(kind: Int, generation: Long, session: Int, field: Int, value: ByteArray): ByteArray {
        val fields = records[kind]?.getOrNull(session)
        if (!isOpen(kind, generation) || fields == null || field !in fields.indices) {
            return status(BernCommandFailure("target_not_found", "no session field $session.$field"))
        }
        fields[field] = value
        app.sessionChanged(kind, session, field, value)
        return status(null)
    }

    /** The current encoding of a session field of window kind [kind], if it was ever opened. */
    fun session(kind: Int, session: Int, field: Int): ByteArray? = records[kind]?.getOrNull(session)?.getOrNull(field)

    /** The app declares no queries, so every index is unknown. */
    fun queryOpen(index: Int): ByteArray = status(BernCommandFailure("unknown_query", "no query $index"))

    fun queryRequest(subscription: Long): ByteArray =
        status(BernCommandFailure("target_not_found", "no subscription $subscription"))

    /** The control channel, through which a person or a test drives the app. */
    val channel = BernChannel(this)

    /** The open windows: each kind's index and generation. */
    fun openWindows(): Map<Int, Long> = open.toSortedMap()

    fun sessionComplete(request: Long, bytes: ByteArray) = channel.complete(request, bytes)

    fun stop() {
        channel.close()
        app.stop()
    }

    companion object {
        /** The one running engine; [BernNative] reaches it through [HANDLE]. */
        var running: BernCore? = null
            private set
        const val HANDLE = 1L

        /** Starts the engine: a status byte, then the handle, or an error text. */
        fun start(resources: ByteArray, bridge: BernBridge): ByteArray {
            if (running == null) try {
                val app = ServiceLoader.load(BernApp::class.java, BernApp::class.java.classLoader).first()
                val core = BernCore(bridge, app, File(resources.toString(Charsets.UTF_8)))
                running = core
                app.start(core)
            } catch (problem: Exception) {
                return BernWriter().apply { u8(1); text("cannot start the engine: $problem") }.bytes()
            }
            return BernWriter().apply { u8(0); u64(HANDLE) }.bytes()
        }

        /** A status record: 0 for acceptance, else 1 with the failure's code and message. */
        fun status(failure: BernCommandFailure?): ByteArray = BernWriter().apply {
            if (failure == null) u8(0) else { u8(1); text(failure.code); text(failure.message) }
        }.bytes()

        /** A reply frame for a command token: the status, a u64 that is not read, and the failure. */
        fun replyFrame(failure: BernCommandFailure?, payload: (BernWriter) -> Unit = {}): ByteArray = BernWriter().apply {
            if (failure == null) { u8(0); u64(0); payload(this) } else { u8(1); u64(0); text(failure.code); text(failure.message) }
        }.bytes()
    }
}
