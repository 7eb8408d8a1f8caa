/*
 * Forwards each entry point to the engine running in this process, reached through
 * BernCore.running on each call; start goes to BernCore.start instead. Most byte arrays pass
 * through untouched, while the media create, release and bind calls decode theirs with BernReader,
 * and create, bind and attach turn their outcome into bytes with BernCore.status. The app handle
 * and several scalar parameters are accepted but not forwarded.
 */
package dev.bern.runtime

// Entry points into the engine. Scalars cross as raw integers, everything
// else as byte arrays. The engine runs in this process as Kotlin (BernCore), so each function
// keeps the signature the native library had and calls it directly.
internal object BernNative {

    /**
     * Read afresh on each access, so a call made after a stop and a new start reaches the new
     * engine; any call that touches it with no engine running throws IllegalStateException.
     */
    private val core: BernCore get() = BernCore.running ?: throw IllegalStateException("the engine is not running")

    /**
     * Every call except the three that say otherwise takes the app handle as a Long first; results
     * come back as byte arrays for the caller to decode.
     */
    fun start(fingerprint: Long, resources: ByteArray, bridge: BernBridge): ByteArray = BernCore.start(resources, bridge)
    fun stop(app: Long) = core.stop()

    fun snapshot(app: Long): ByteArray = core.snapshot()
    fun dispatch(app: Long, command: Int, params: ByteArray, token: Long) = core.dispatch(command, params, token)
    /**
     * Only kind, generation and actions reach the core; the source, visibility, size, geometry and
     * focus values stop here.
     */
    fun windowFacts(
        app: Long, kind: Int, generation: Long, source: Int, visibility: Int, size: Int,
        x: Double, y: Double, width: Double, height: Double, focused: Int, actions: Int,
    ): Long = core.windowFacts(kind, generation, actions)
    fun queryOpen(app: Long, kind: Int, generation: Long, index: Int): ByteArray = core.queryOpen(index)
    fun queryRequest(app: Long, subscription: Long, params: ByteArray): ByteArray = core.queryRequest(subscription)
    fun queryClose(app: Long, subscription: Long) {}
    fun sessionSet(
        app: Long, kind: Int, generation: Long, session: Int, field: Int, value: ByteArray,
    ): ByteArray = core.sessionSet(kind, generation, session, field, value)
    fun sessionComplete(app: Long, request: Long, bytes: ByteArray) = core.sessionComplete(request, bytes)
    fun windowOpened(app: Long, kind: Int): ByteArray = core.windowOpened(kind)
    fun windowClosed(app: Long, kind: Int, generation: Long) = core.windowClosed(kind, generation)
    fun windowRequestClose(
        app: Long, kind: Int, generation: Long, needsConfirmation: Int, canSave: Int,
    ): ByteArray = core.windowRequestClose(kind, generation)
    fun windowConfirmClose(
        app: Long, kind: Int, generation: Long, bytes: ByteArray,
    ): ByteArray = core.windowConfirmClose()

    fun mediaSnapshot(app: Long): ByteArray = core.media.snapshot()
    /**
     * The two text fields are read in order, so the bytes must hold the first argument of create
     * before the second.
     */
    fun mediaCreate(app: Long, bytes: ByteArray): ByteArray =
        BernReader(bytes).run { BernCore.status(core.media.create(text(), text())) }
    fun mediaRelease(app: Long, bytes: ByteArray) = core.media.release(BernReader(bytes).text())
    fun mediaBind(app: Long, bytes: ByteArray): ByteArray =
        BernReader(bytes).run { BernCore.status(core.media.bind(text(), optional { text() })) }
    /**
     * The incoming bytes are not read, and the status is built before the attached flag is set.
     */
    fun mediaExecutorAttached(app: Long, bytes: ByteArray): ByteArray = BernCore.status(null).also { core.media.attached = true }
    fun mediaDispatch(app: Long, command: Int, params: ByteArray, token: Long) = core.media.dispatch(command, params, token)
    fun mediaComplete(app: Long, bytes: ByteArray) = core.media.complete(bytes)
    fun mediaEvent(app: Long, bytes: ByteArray) = core.media.event(bytes)
    /**
     * Takes no app handle and decodes the name as UTF-8 before handing it on.
     */
    fun nowPlayingCommand(name: ByteArray) = core.app.nowPlayingCommand(name.toString(Charsets.UTF_8))

    fun overlayPressed(overlay: ByteArray, button: ByteArray) =
        core.app.overlayPressed(overlay.toString(Charsets.UTF_8), button.toString(Charsets.UTF_8))

    fun channel(app: Long): ByteArray = core.channel.address.toByteArray(Charsets.UTF_8)
    /**
     * A fixed identifier that touches neither the handle nor the core, so it answers even with no
     * engine running.
     */
    fun engineId(app: Long): ByteArray = "bern-kotlin".toByteArray(Charsets.UTF_8)

    fun mediaView(app: Long, bytes: ByteArray) = core.media.view(bytes)
}
