package dev.bern.runtime

// JNI entry points into the native `bern_app` library. Scalars cross as raw integers, everything
// else as byte arrays.
internal object BernNative {

    /**
     * Loading happens on first access to this object, so every external call below runs after the
     * library is loaded.
     */
    init {
        System.loadLibrary("bern_app")
    }

    /**
     * Every call except the last three takes the app handle as a Long first; results come back as
     * byte arrays for the caller to decode.
     */
    external fun start(fingerprint: Long, resources: ByteArray, bridge: BernBridge): ByteArray
    external fun stop(app: Long)

    external fun snapshot(app: Long): ByteArray
    external fun dispatch(app: Long, command: Int, params: ByteArray, token: Long)
    external fun windowFacts(
        app: Long, kind: Int, generation: Long, source: Int, visibility: Int, size: Int,
        x: Double, y: Double, width: Double, height: Double, focused: Int, actions: Int,
    ): Long
    external fun queryOpen(app: Long, kind: Int, generation: Long, index: Int): ByteArray
    external fun queryRequest(app: Long, subscription: Long, params: ByteArray): ByteArray
    external fun queryClose(app: Long, subscription: Long)
    external fun sessionSet(
        app: Long, kind: Int, generation: Long, session: Int, field: Int, value: ByteArray,
    ): ByteArray
    external fun sessionComplete(app: Long, request: Long, bytes: ByteArray)
    external fun windowOpened(app: Long, kind: Int): ByteArray
    external fun windowClosed(app: Long, kind: Int, generation: Long)
    external fun windowRequestClose(
        app: Long, kind: Int, generation: Long, needsConfirmation: Int, canSave: Int,
    ): ByteArray
    external fun windowConfirmClose(
        app: Long, kind: Int, generation: Long, bytes: ByteArray,
    ): ByteArray

    external fun mediaSnapshot(app: Long): ByteArray
    external fun mediaCreate(app: Long, bytes: ByteArray): ByteArray
    external fun mediaRelease(app: Long, bytes: ByteArray)
    external fun mediaBind(app: Long, bytes: ByteArray): ByteArray
    external fun mediaExecutorAttached(app: Long, bytes: ByteArray): ByteArray
    external fun mediaDispatch(app: Long, command: Int, params: ByteArray, token: Long)
    external fun mediaComplete(app: Long, bytes: ByteArray)
    external fun mediaEvent(app: Long, bytes: ByteArray)
    /**
     * Unlike the calls above, these two take no app handle.
     */
    external fun nowPlayingCommand(name: ByteArray)

    /**
     * BernOverlay passes the overlay id and the button id as UTF-8 bytes from
     * String.toByteArray().
     */
    external fun overlayPressed(overlay: ByteArray, button: ByteArray)

    external fun channel(app: Long): ByteArray
    external fun engineId(app: Long): ByteArray

    external fun mediaView(app: Long, bytes: ByteArray)
}
