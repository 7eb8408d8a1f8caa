package dev.bern.runtime

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The Kotlin half of the host: this object owns the engine handle,
 * applies state broadcasts, routes command replies and query updates,
 * and answers session-registry requests, all through the native bridge.
 */
object BernHost {
    var handle: Long = 0
        private set

    /** The runtime revision last applied; older broadcasts are stale
     *  and never paint. */
    private var revision: Long = 0
    private var apply: ((Int, BernReader) -> Unit)? = null

    /** Set once at start: whether the device is a television. */
    var television: Boolean = false
        private set

    /**
     * Entries leave only through receiveReply, so a token whose reply never comes stays here.
     */
    private val replies = HashMap<Long, BernPendingReply>()
    private var nextToken: Long = 1L
    // The registered kinds and the primary one, fixed at start;
    // `sheets` is the open-order stack of the other windows.
    var kinds: List<BernWindowKind> = emptyList()
        private set
    var primary: String = ""
        private set
    val sheets: SnapshotStateList<String> = mutableStateListOf()
    // The live windows by kind and the commands waiting on a
    // brand-new window's identity.
    private val windows = HashMap<String, BernWindowContext>()
    /**
     * Keyed by kind id, holding the session request ids waiting for that kind's window to attach.
     */
    private val pendingOpens = HashMap<String, MutableList<Long>>()
    // Live queries by subscription.
    private val queries = HashMap<Long, (ByteArray) -> Unit>()
    private var openedInitial = false

    /** The live semantic controls of the open windows. */
    val controls = BernControls()

    /** The window layout state, written by the store application. */
    var layouts: BernLayouts = BernLayouts(0.0, null, null)

    private val keyboardState = mutableStateOf(true)
    var keyboard: Boolean
        get() = keyboardState.value
        private set(value) {
            keyboardState.value = value
        }
    private val failureState = mutableStateOf<BernFailure?>(null)
    var failure: BernFailure?
        get() = failureState.value
        set(value) {
            failureState.value = value
        }
    private val startupErrorState = mutableStateOf<String?>(null)
    var startupError: String?
        get() = startupErrorState.value
        private set(value) {
            startupErrorState.value = value
        }
    var engineID: String = ""
        private set
    var channel: String = ""
        private set
    private val primaryOpenState = mutableStateOf(true)
    var primaryOpen: Boolean
        get() = primaryOpenState.value
        private set(value) {
            primaryOpenState.value = value
        }

    /** Boots the engine from the bundled resources and applies the first
     *  snapshot (idempotent). `apply` is the generated fact-table
     *  applier. */
    fun start(
        context: Context,
        fingerprint: Long,
        languages: List<String>,
        defaultLanguage: String,
        kinds: List<BernWindowKind>,
        primary: String,
        apply: (Int, BernReader) -> Unit,
    ) {
        // Motion parameters are read on every call, before the started
        // check.
        BernMotionState.readSystem(context)
        if (handle != 0L) return
        television =
            context.resources.configuration.uiMode and
                Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_LEANBACK,
                )
        BernText.load(context, languages)
        // Language selection is set up before the first snapshot is
        // applied.
        BernLanguage.setup(languages, defaultLanguage)
        this.kinds = kinds
        this.primary = primary
        // The applier must be set before the first snapshot below, since receiveState skips tables
        // while it is null.
        this.apply = apply
        val root =
            try {
                // On failure `handle` stays 0, so a later call to start runs the whole boot again.
                BernResources.extract(context).absolutePath
            } catch (exception: Exception) {
                startupError = "cannot unpack the app's resources: ${exception.message}"
                return
            }
        val result = BernNative.start(
            fingerprint, root.toByteArray(Charsets.UTF_8),
            BernBridge(context.applicationContext), // The bridge holds the application context, not the activity.
        )
        val reader = BernReader(result)
        // A nonzero status is followed by the error text instead of a handle.
        if (reader.u8() != 0) {
            startupError = reader.text()
            return
        }
        handle = reader.u64()
        engineID = BernNative.engineId(handle).toString(Charsets.UTF_8)
        channel = BernNative.channel(handle).toString(Charsets.UTF_8)
        // The handle is set before the first snapshot, and media is attached only after it.
        receiveState(BernNative.snapshot(handle))
        BernMedia.attachExecutor(context)
    }

    /** Re-reads hardware-keyboard presence from the configuration. */
    fun readKeyboard(config: Configuration) {
        // Present only for a QWERTY keyboard that is not hidden; the state starts as true until
        // this runs.
        keyboard = config.keyboard == Configuration.KEYBOARD_QWERTY &&
            config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES
    }

    /** Applies one snapshot payload; rejected when older than the last
     *  applied revision. */
    fun receiveState(bytes: ByteArray) {
        val reader = BernReader(bytes)
        try {
            val revision = reader.u64()
            // An equal revision is not stale and is applied again; an older one returns silently
            // without raising a failure.
            if (revision < this.revision) return
            // The revision is recorded before any table is applied, so a payload that fails
            // partway still makes older payloads stale.
            this.revision = revision
            val count = reader.u32()
            // Tables are read back to back from one reader, so each applier must consume exactly
            // its own table's bytes or every later table id is misread. A throw midway leaves the
            // earlier tables applied.
            repeat(count) {
                val tableId = reader.u32()
                apply?.invoke(tableId, reader)
            }
        } catch (error: Exception) {
            failure = BernFailure(null, "invalid_state", error.toString())
        }
    }

    /** Sends a built verb payload, routing acceptance and executor
     *  completion through the registered reply stream. Without a
     *  running engine the completion gets `engine_stopped`. */
    fun dispatch(
        command: Int,
        window: String?,
        encode: (BernWriter) -> Unit,
        success: ((BernReader) -> Unit)? = null,
        completion: ((BernCommandFailure?) -> Unit)? = null,
    ) {
        // When the engine is stopped this record is never stored, so `success` is never called.
        val pending = BernPendingReply(window, success, completion)
        if (handle == 0L) {
            completion?.invoke(
                BernCommandFailure("engine_stopped", "the engine is not running"),
            )
            return
        }
        val writer = BernWriter()
        encode(writer)
        // Tokens start at 1 and are shared with dispatchMedia, so 0 is never issued and both paths
        // stay unique in `replies`.
        val token = nextToken
        nextToken += 1L
        // Stored before the native call, so a reply that arrives while that call is still running
        // finds its entry.
        replies[token] = pending
        BernNative.dispatch(handle, command, writer.bytes(), token)
    }

    /** The form the generated engine calls: the writer is the block's receiver, and its completion
     *  hears only a failure. */
    fun dispatch(
        field: Int,
        windowId: String?,
        encode: BernWriter.() -> Unit,
        bernCompletion: ((BernCommandFailure) -> Unit)?,
    ) = dispatch(field, windowId, encode, null) { failure -> failure?.let { bernCompletion?.invoke(it) } }

    /** Dispatches a media verb through the media path; its reply is
     *  tracked for the window but carries no callbacks. */
    fun dispatchMedia(command: Int, window: String?, encode: (BernWriter) -> Unit) {
        if (handle == 0L) return
        val writer = BernWriter()
        encode(writer)
        val token = nextToken
        nextToken += 1L
        replies[token] = BernPendingReply(window)
        BernNative.mediaDispatch(handle, command, writer.bytes(), token)
    }

    /** Decodes a status record; null is acceptance. A record that
     *  cannot be decoded reads as a stopped engine. */
    fun status(bytes: ByteArray): BernCommandFailure? {
        val reader = BernReader(bytes)
        return try {
            if (reader.u8() == 0) {
                null
            } else {
                BernCommandFailure(reader.text(), reader.text())
            }
        } catch (error: Exception) {
            // Any record that fails to decode is reported as a stopped engine.
            BernCommandFailure("engine_stopped", "the engine is not running")
        }
    }

    /** Delivers an executor completion record and drops the token;
     *  failures enter the failure channel tagged with the originating
     *  window. */
    fun receiveReply(token: Long, bytes: ByteArray) {
        // The token is removed on first delivery; a repeated or unknown token is ignored.
        val pending = replies.remove(token) ?: return
        val reader = BernReader(bytes)
        try {
            val status = reader.u8()
            // A u64 field between the status and the payload is skipped unread.
            reader.u64()
            if (status == 0) {
                pending.success?.invoke(reader)
                pending.completion?.invoke(null)
            } else {
                val code = reader.text()
                val message = reader.text()
                failure = BernFailure(pending.window, code, message)
                pending.completion?.invoke(BernCommandFailure(code, message))
            }
        } catch (error: Exception) {
            // This also catches an exception thrown by the success callback, which then reaches
            // completion as invalid_reply.
            failure = BernFailure(pending.window, "invalid_reply", error.toString())
            pending.completion?.invoke(
                BernCommandFailure("invalid_reply", error.toString()),
            )
        }
    }

    // Opens a live query for an attached window; updates arrive through
    // receiveQuery under the returned subscription.
    @Throws(BernCommandFailure::class)
    fun queryOpen(
        context: BernWindowContext,
        index: Int,
        receive: (ByteArray) -> Unit,
    ): Long {
        if (handle == 0L || context.generation == 0L) {
            throw BernCommandFailure("target_not_found", "the window is not attached")
        }
        val reader = BernReader(BernNative.queryOpen(handle, context.kind, context.generation, index))
        // Arguments evaluate left to right, so the code text is read before the message text.
        if (reader.u8() != 0) throw BernCommandFailure(reader.text(), reader.text())
        val subscription = reader.u64()
        queries[subscription] = receive
        return subscription
    }

    fun queryClose(subscription: Long) {
        // Removed locally first, so updates still in flight are dropped by receiveQuery, and the
        // entry goes even when the engine has stopped.
        queries.remove(subscription)
        if (handle != 0L) BernNative.queryClose(handle, subscription)
    }

    /** Delivers a query update to its subscriber. */
    fun receiveQuery(subscription: Long, bytes: ByteArray) {
        queries[subscription]?.invoke(bytes)
    }

    /** Registers a presented window body; `context` is its identity
     *  source. The reply carries the new generation and the sessions'
     *  starting state, and pending open commands are completed with the
     *  now-live window. */
    fun attach(context: BernWindowContext) {
        if (handle == 0L) return
        val reader = BernReader(BernNative.windowOpened(handle, context.kind))
        try {
            // A refused open returns without a failure, leaving the context unattached with
            // generation 0.
            if (reader.u8() != 0) return
            val generation = reader.u64()
            val kindId = reader.text()
            // The starting batch is loaded before the generation is
            // recorded.
            val count = reader.u32()
            // Every slot must name one of the context's sessions; an unknown slot aborts the
            // attach before the window is registered, though sessions read before it stay loaded.
            repeat(count) {
                val slot = reader.u32()
                (context.sessions.firstOrNull { it.index == slot }
                    ?: throw BernDecodeError("unknown session $slot")).load(reader)
            }
            context.attached(generation, kindId)
            windows[context.kindID] = context
            reportFacts()
            // Waiting open requests are answered only after the window is registered and its facts
            // reported, using the kind id from the reply and the open verb's command number.
            pendingOpens.remove(context.kindID)?.forEach { command ->
                complete(command, 8) { it.text(kindId) }
            }
        } catch (error: Exception) {
            failure = BernFailure(null, "invalid_window", error.toString())
        }
    }

    /** Presentation disposal: unregisters the window if it is still the
     *  live one for its kind and tells the engine it closed. */
    fun detach(context: BernWindowContext) {
        // Identity check: a stale context disposed after a newer one attached for the same kind
        // must not unregister the newer window.
        if (handle == 0L || windows[context.kindID] !== context) return
        windows.remove(context.kindID)
        BernMedia.windowClosed(context.id)
        BernNative.windowClosed(handle, context.kind, context.generation)
        reportFacts()
    }

    /** Sends one session field update. Returns accepted. */
    fun sessionSet(
        context: BernWindowContext,
        session: Int,
        field: Int,
        encode: (BernWriter) -> Unit,
    ): Boolean {
        if (handle == 0L || context.generation == 0L) return false
        val writer = BernWriter()
        encode(writer)
        val result = BernNative.sessionSet(
            handle, context.kind, context.generation,
            session, field, writer.bytes(),
        )
        // An empty reply counts as refused.
        return result.isNotEmpty() && result[0] == 0.toByte()
    }

    fun open(kindID: String) {
        if (kinds.none { it.id == kindID }) return
        // Re-opening a sheet that is already open does not move it to the top.
        if (kindID == primary) primaryOpen = true
        else if (kindID !in sheets) sheets.add(kindID)
    }

    /** Opens the given kinds once, in order. Idempotent. */
    fun openInitial(kindIDs: List<String>) {
        if (openedInitial) return
        // The flag is set before opening, so a second call is ignored even with a different list.
        openedInitial = true
        kindIDs.forEach(::open)
    }

    fun close(kindID: String) {
        val context = windows[kindID] ?: return
        try {
            requestClose(context)
        } catch (error: BernCommandFailure) {
            failure = BernFailure(context.id, error.code, error.message)
        }
    }

    // Only the newest sheet is uncovered; the sheets below it, and the
    // primary while any sheet is open, are covered. Verbs aimed at a
    // covered window fail as unavailable.

    private fun isCovered(context: BernWindowContext): Boolean {
        val index = sheets.indexOf(context.kindID)
        // For sheets [a, b, c], a and b are covered and c is not.
        if (index >= 0) return index < sheets.size - 1
        // The primary is uncovered only while no sheet hovers over it.
        return context.kindID == primary && sheets.isNotEmpty()
    }

    private fun covered(context: BernWindowContext) = BernCommandFailure(
        "target_unavailable",
        "`${context.id}` is covered by another window; close the windows over it first",
    )

    @Throws(BernCommandFailure::class)
    private fun checkClosable(context: BernWindowContext) {
        // A covered primary may still be closed.
        if (context.kindID != primary && isCovered(context)) throw covered(context)
    }

    @Throws(BernCommandFailure::class)
    private fun activate(context: BernWindowContext) {
        if (isCovered(context)) throw covered(context)
    }

    // Removes a closed window from the presentation: the primary closes,
    // a sheet is removed together with every sheet above it.
    private fun finishClose(context: BernWindowContext) {
        if (context.kindID == primary) {
            primaryOpen = false
            return
        }
        val index = sheets.indexOf(context.kindID)
        // Pops from the top down to the closed sheet: closing b in [a, b, c] leaves [a]. A kind
        // not in the stack changes nothing.
        if (index >= 0) while (sheets.size > index) sheets.removeAt(sheets.size - 1)
    }

    /** Reports each attached window's visibility and focus to the
     *  engine. */
    fun reportFacts() {
        if (handle == 0L) return
        for (context in windows.values) {
            if (context.generation == 0L) continue
            val covered = isCovered(context)
            val visible = !covered
            // The primary always reports focus, even while covered.
            val focused = context.kindID == primary || !covered
            // Bit 1 is visible, bit 2 is focused: the top sheet sends 3, a covered primary 2, a
            // covered sheet 0.
            val mask = (if (visible) 1 else 0) or (if (focused) 2 else 0)
            BernNative.windowFacts(
                handle, context.kind, context.generation,
                1, 0, 0, 0.0, 0.0, 0.0, 0.0, if (visible) 1 else 0, mask,
            )
        }
    }

    // A window verb whose action cannot be performed now is an
    // unavailable refusal, never a silent success.
    fun unavailable(context: BernWindowContext, action: String) = BernCommandFailure(
        "target_unavailable", "`${context.id}` cannot $action now",
    )

    /** A window is blocked while it has a pending close confirmation. */
    fun isBlocked(windowID: String): Boolean =
        windows.values.any { it.id == windowID && it.pendingClose != null }

    @Throws(BernCommandFailure::class)
    fun requestClose(context: BernWindowContext): BernCloseResult {
        if (handle == 0L || context.generation == 0L) {
            throw BernCommandFailure("target_not_found", "the window is not attached")
        }
        checkClosable(context)
        // A dirty window turns the request into a confirmation carrying
        // the panel's message; a save command offers saving first.
        val closeCheck = context.closeCheck
        // Without a close check the request is neither dirty nor offers saving.
        val dirty = closeCheck?.needsConfirmation?.invoke() ?: false
        val save = closeCheck?.save != null
        val result = BernNative.windowRequestClose(
            handle, context.kind, context.generation,
            if (dirty) 1 else 0, if (save) 1 else 0,
        )
        val reader = BernReader(result)
        if (reader.u8() != 0) throw BernCommandFailure(reader.text(), reader.text())
        // A second zero byte means the engine closed the window without asking for confirmation.
        if (reader.u8() == 0) {
            finishClose(context)
            return BernCloseResult(0, context.id)
        }
        val id = reader.text()
        // The confirmation id is read before the draft revision, matching the reply's field order.
        val pending = BernPendingClose(
            id, closeCheck?.message?.invoke() ?: "",
            save, reader.u64(),
        )
        if (context.pendingClose != pending) context.pendingClose = pending
        // Result kind 2 means the close is waiting on a confirmation.
        return BernCloseResult(
            2, context.id, pending.id,
            pending.draftRevision, pending.decisions, pending.message,
        )
    }

    fun confirmClose(
        context: BernWindowContext,
        confirmation: String,
        decision: Int,
        completion: (BernCloseResult?, BernCommandFailure?) -> Unit,
    ) {
        if (handle == 0L) {
            completion(null, BernCommandFailure("engine_stopped", "the engine is not running"))
            return
        }
        val writer = BernWriter()
        writer.text(confirmation)
        writer.u32(decision)
        val result =
            BernNative.windowConfirmClose(
                handle, context.kind, context.generation, writer.bytes(),
            )
        // The draft revision is taken before pendingClose is cleared below, so every result
        // carries the revision of the confirmation that was sent; it is 0 when none was held.
        val sent = context.pendingClose
        val draftRevision = sent?.draftRevision ?: 0L
        val reader = BernReader(result)
        try {
            if (reader.u8() != 0) {
                val failure = BernCommandFailure(reader.text(), reader.text())
                // Only a pending confirmation with this same id is dropped, so a newer
                // confirmation survives a stale reply.
                if (failure.code == "stale_confirmation" && context.pendingClose?.id == confirmation) {
                    context.pendingClose = null
                }
                completion(null, failure)
                return
            }
            val outcome = reader.u8()
            // Cleared for every accepted outcome, including a save request that then finds no save
            // command.
            context.pendingClose = null
            when (outcome) {
                0 -> {
                    finishClose(context)
                    completion(
                        BernCloseResult(0, context.id, null, draftRevision), null,
                    )
                }

                1 -> {
                    // Completion may run later, from inside the save callback; a successful save
                    // then closes the window.
                    context.closeCheck?.save?.invoke { failure ->
                        if (failure == null) {
                            finishClose(context)
                            completion(
                                BernCloseResult(0, context.id, null, draftRevision), null,
                            )
                        } else {
                            // A failed save keeps the window open and
                            // reports the save failure.
                            completion(
                                BernCloseResult(
                                    1, context.id, null, draftRevision,
                                    reason = "save_failed: ${failure.code}: ${failure.message}",
                                ), null,
                            )
                        }
                    } ?: completion(null, BernCommandFailure("invalid_params", "no save command"))
                }

                else -> {
                    // Any other outcome keeps the window open with reason "cancelled".
                    completion(
                        BernCloseResult(1, context.id, null, draftRevision, reason = "cancelled"), null,
                    )
                }
            }
        } catch (error: Exception) {
            completion(null, BernCommandFailure("invalid_reply", error.toString()))
        }
    }

    /** Decodes one session-registry request, runs it and sends the
     *  reply frame; failures are sent back as failure frames. */
    fun receiveSessionRequest(request: Long, bytes: ByteArray) {
        val reader = BernReader(bytes)
        try {
            // The first u32 selects the verb; the verb reads the rest of the payload.
            run(reader.u32(), request, reader)
        } catch (failure: BernCommandFailure) {
            fail(request, failure)
        } catch (error: Exception) {
            fail(request, BernCommandFailure("invalid_request", error.toString()))
        }
    }

    private fun fail(request: Long, failure: BernCommandFailure) {
        val writer = BernWriter()
        // A failure frame is 1, code, message; a success frame is 0, the command number, then the
        // verb's result.
        writer.u8(1)
        writer.text(failure.code)
        writer.text(failure.message)
        send(request, writer.bytes())
    }

    private fun complete(request: Long, command: Int, result: (BernWriter) -> Unit) {
        val writer = BernWriter()
        writer.u8(0)
        writer.u32(command)
        result(writer)
        send(request, writer.bytes())
    }

    private fun send(request: Long, payload: ByteArray) {
        // Replies are dropped once the engine has stopped.
        if (handle != 0L) BernNative.sessionComplete(handle, request, payload)
    }

    // Finds the open window with the given id, or refuses.
    @Throws(BernCommandFailure::class)
    private fun window(id: String): BernWindowContext =
        windows.values.firstOrNull { it.id == id }
            ?: throw BernCommandFailure("target_not_found", "no open window `$id`")

    private fun unsupported(entry: BernControlEntry, action: String) = BernCommandFailure(
        "target_unavailable",
        "`${entry.target}` (${entry.role}) does not support $action",
    )

    @Throws(BernCommandFailure::class, BernDecodeError::class)
    private fun run(command: Int, request: Long, reader: BernReader) {
        when (command) {
            // Window verbs: an open of a kind without a live window is
            // answered once that window attaches.
            8 -> {
                val kindId = reader.text()
                if (kinds.none { it.id == kindId }) {
                    throw BernCommandFailure("target_not_found", "no window kind `$kindId`")
                }
                val live = windows[kindId]
                if (live != null) {
                    open(kindId)
                    complete(request, command) { it.text(live.id) }
                } else {
                    // Several opens for the same kind queue here and are all answered by the
                    // attach of that kind.
                    pendingOpens.getOrPut(kindId) { mutableListOf() }.add(request)
                    open(kindId)
                }
            }

            9 -> {
                val result = requestClose(window(reader.text()))
                complete(request, command) { result.encode(it) }
            }

            10 -> {
                // Activation only checks that the window is uncovered and changes no state.
                activate(window(reader.text())); complete(request, command) { }
            }

            // Window geometry verbs are refused as unavailable.
            13 -> throw unavailable(window(reader.text()), "minimize")

            14 -> throw unavailable(window(reader.text()), "restore")

            15 -> throw unavailable(window(reader.text()), "maximize")

            16 -> throw unavailable(window(reader.text()), "move")

            17 -> throw unavailable(window(reader.text()), "resize")

            11 -> {
                val target = window(reader.text())
                val id = reader.text()
                val raw = reader.u32()
                // Only decisions 0 to 2 are forwarded to the engine.
                val decision = if (raw in 0..2) raw else
                    throw BernCommandFailure("invalid_params", "unknown close decision")
                confirmClose(target, id, decision) { result, failure ->
                    if (result != null) {
                        complete(request, command) { result.encode(it) }
                    } else {
                        // Every completion without a result carries a failure, so the assertion
                        // holds.
                        fail(request, failure!!)
                    }
                }
            }

            12 -> throw BernCommandFailure(
                "unknown_command", "window.list is answered by the runtime",
            )

            // Language verbs.
            18 -> complete(request, command) { it.text(BernLanguage.current) }

            19 -> {
                val tag = reader.text()
                if (!BernLanguage.select(tag)) {
                    throw BernCommandFailure(
                        "unsupported_language",
                        "`$tag` is not supported; supported: ${BernLanguage.supported.joinToString(", ")}",
                    )
                }
                complete(request, command) { }
            }

            // Lists the controls with their current value and refusal
            // reason, if any.
            0 -> {
                val snapshot = controls.all
                complete(request, command) { writer ->
                    writer.u32(snapshot.size)
                    snapshot.forEach { entry ->
                        writer.text(entry.target)
                        writer.text(entry.window)
                        writer.text(entry.role)
                        writer.text(entry.label)
                        writer.bool(entry.enabled)
                        // The value is read at write time, not when the control list was taken.
                        val value = entry.actions.value?.invoke()
                        if (value == null) {
                            writer.u8(0)
                        } else {
                            writer.u8(1)
                            writer.text(value)
                        }
                        // A control of a blocked window reports
                        // blocked_by_modal before disabled.
                        val refusal =
                            when {
                                // A control whose window holds a pending close reports
                                // blocked_by_modal even when it is also disabled.
                                isBlocked(entry.window) -> "blocked_by_modal"
                                !entry.enabled -> "disabled"
                                else -> null
                            }
                        if (refusal == null) {
                            writer.u8(0)
                        } else {
                            writer.u8(1)
                            writer.text(refusal)
                        }
                    }
                }
            }

            // Control verbs: an action the control does not have is
            // refused as unsupported.
            2 -> { // edit
                val entry = controls.find(reader.text())
                val text = reader.text()
                // The elvis fires only when the action is absent, since a present action returns
                // Unit.
                entry.actions.edit?.invoke(text)
                    ?: throw unsupported(entry, "edit")
                complete(request, command) { }
            }

            3 -> { // submit
                val entry = controls.find(reader.text())
                entry.actions.submit?.invoke()
                    ?: throw unsupported(entry, "submit")
                complete(request, command) { }
            }

            4 -> { // set_bool
                val entry = controls.find(reader.text())
                val value = reader.bool()
                entry.actions.setBool?.invoke(value)
                    ?: throw unsupported(entry, "set_bool")
                complete(request, command) { }
            }

            5 -> { // set_number
                val entry = controls.find(reader.text())
                val value = reader.f64()
                entry.actions.setNumber?.invoke(value)
                    ?: throw unsupported(entry, "set_number")
                complete(request, command) { }
            }

            6 -> { // select
                val entry = controls.find(reader.text())
                val token = reader.text()
                val select = entry.actions.select
                    ?: throw unsupported(entry, "select")
                // The select action returns false for a token it has no option for.
                if (!select(token)) {
                    throw BernCommandFailure(
                        "invalid_params", "`${entry.target}` has no option `$token`",
                    )
                }
                complete(request, command) { }
            }

            1 -> { // activate
                val entry = controls.find(reader.text())
                entry.actions.activate?.invoke()
                    ?: throw unsupported(entry, "activate")
                complete(request, command) { }
            }

            7 -> { // back
                val entry = controls.find(reader.text())
                val back = entry.actions.back
                    ?: throw unsupported(entry, "back")
                if (!back()) {
                    throw BernCommandFailure("target_unavailable", "nothing to go back to")
                }
                complete(request, command) { }
            }

            20 -> { // focus
                val entry = controls.find(reader.text())
                entry.actions.focus?.invoke()
                    ?: throw unsupported(entry, "focus")
                complete(request, command) { }
            }

            21 -> { // set_file
                val entry = controls.find(reader.text())
                val reference = reader.text()
                val setFile = entry.actions.setFile
                    ?: throw unsupported(entry, "set_file")
                val scheme = reference.substringBefore(':', "").lowercase()
                if (scheme !in listOf("file", "content", "http", "https")) {
                    throw BernCommandFailure("invalid_url", "`$reference` is not a file:// or http(s) URL")
                }
                else if (!BernFiles.accepts(reference, entry.actions.fileKinds)) {
                    throw BernCommandFailure(
                        "unsupported_file",
                        "`${entry.target}` takes ${entry.actions.fileKinds}, not `${reference.substringAfterLast('/')}`",
                    )
                }
                setFile(reference)
                complete(request, command) { }
            }

            else -> throw BernCommandFailure(
                "unknown_command", "unknown session command $command",
            )
        }
    }
}
