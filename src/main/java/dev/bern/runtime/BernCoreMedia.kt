package dev.bern.runtime

/**
 * The engine's media players: their state as [BernMedia] sees it, and the operations it asks
 * [BernMediaBackend] to perform. The backend answers each operation once and reports the player's
 * progress as events, which become new media revisions.
 */
class BernCoreMedia internal constructor(private val core: BernCore) {
    class Player(val id: String, val owner: String) {
        var url: String? = null
        var version = 0L
        var phase = BernMediaPhase.Idle
        var position = 0L
        var duration: Long? = null
        var seekable = false
        var volume = 1.0
        var muted = false
        var error: String? = null
        val views = HashSet<String>()
    }

    val players = LinkedHashMap<String, Player>()
    private var revision = 0L
    private var requests = 0L
    private val waiting = HashMap<Long, (BernCommandFailure?) -> Unit>()
    private val surfaces = HashMap<String, String>()
    /** Whether the host's executor has attached. */
    var attached = false
    /** Called after each event of a player has been applied. */
    val listeners = ArrayList<(Player) -> Unit>()

    fun snapshot(): ByteArray = BernWriter().apply {
        u64(revision)
        u32(players.size)
        for (p in players.values) {
            text(p.id); text(p.owner); bool(p.url != null); optional(p.url) { text(it) }
            i64(p.version); u32(p.phase.ordinal); i64(p.position); optional(p.duration) { i64(it) }
            bool(p.seekable); f64(p.volume); bool(p.muted); optional(p.error) { text(it) }
            i64(p.views.size.toLong()); u8(0)
        }
    }.bytes()

    fun publish() {
        revision += 1
        core.bridge.media(snapshot())
    }

    fun create(id: String, owner: String): BernCommandFailure? {
        if (id in players) return BernCommandFailure("already_exists", "player `$id` exists")
        players[id] = Player(id, owner)
        publish()
        return null
    }

    /** Points player [id] at [url], or unloads it when null; operations on the old source go stale. */
    fun bind(id: String, url: String?, done: (BernCommandFailure?) -> Unit = {}): BernCommandFailure? {
        val p = players[id] ?: return missing(id)
        p.version += 1
        p.url = url
        p.phase = if (url == null) BernMediaPhase.Idle else BernMediaPhase.Loading
        p.position = 0L; p.duration = null; p.seekable = false; p.error = null
        if (url == null) perform(p, 1, done) else perform(p, 0, done) { text(url) }
        publish()
        return null
    }

    fun release(id: String) {
        val p = players.remove(id) ?: return
        perform(p, 7)
        publish()
    }

    /** Asks the backend for [operation] on [player]; [done] hears its completion. */
    fun perform(player: Player, operation: Int, done: (BernCommandFailure?) -> Unit = {}, args: BernWriter.() -> Unit = {}) {
        requests += 1
        waiting[requests] = done
        core.bridge.perform(BernWriter().apply { u64(requests); text(player.id); u64(player.version); u32(operation); args() }.bytes())
    }

    fun complete(bytes: ByteArray) {
        val reader = BernReader(bytes)
        val request = reader.u64()
        val failure = if (reader.u8() == 0) null else BernCommandFailure(reader.text(), reader.text())
        waiting.remove(request)?.invoke(failure)
    }

    fun event(bytes: ByteArray) {
        val reader = BernReader(bytes)
        val p = players[reader.text()] ?: return
        // An event about a source that has since been replaced is dropped.
        if (reader.u64() != p.version) return
        p.phase = BernMediaPhase.entries[reader.u32()]
        p.position = reader.i64()
        p.duration = reader.optional { reader.i64() }
        p.seekable = reader.bool()
        p.volume = reader.f64()
        p.muted = reader.bool()
        p.error = reader.optional { reader.text() }
        publish()
        listeners.toList().forEach { it(p) }
    }

    fun dispatch(command: Int, params: ByteArray, token: Long) {
        val reply = { failure: BernCommandFailure? -> core.bridge.reply(token, BernCore.replyFrame(failure)) }
        try {
            val reader = BernReader(params)
            val id = reader.text()
            val p = players[id] ?: return reply(missing(id))
            when (BernMediaCommand.entries.getOrNull(command)) {
                BernMediaCommand.Players, BernMediaCommand.State -> reply(null)
                BernMediaCommand.Open -> bind(id, reader.text(), reply)
                BernMediaCommand.Play -> perform(p, 2, reply)
                BernMediaCommand.Pause -> perform(p, 3, reply)
                BernMediaCommand.Seek -> reader.i64().let { ms -> perform(p, 4, reply) { i64(ms) } }
                BernMediaCommand.SetVolume -> reader.f64().let { v -> perform(p, 5, reply) { f64(v) } }
                BernMediaCommand.SetMuted -> reader.bool().let { on -> perform(p, 6, reply) { bool(on) } }
                null -> reply(BernCommandFailure("unknown_command", "unknown media command $command"))
            }
        } catch (problem: Exception) {
            reply(BernCommandFailure("invalid_params", problem.toString()))
        }
    }

    /** A surface attached to (1, then the player and the window) or detached from (0) a player. */
    fun view(bytes: ByteArray) {
        val reader = BernReader(bytes)
        val token = reader.text()
        surfaces.remove(token)?.let { players[it]?.views?.remove(token) }
        if (reader.u8() == 1) {
            val player = reader.text()
            surfaces[token] = player
            players[player]?.views?.add(token)
        }
        publish()
    }

    private fun missing(id: String) = BernCommandFailure("target_not_found", "no player `$id`")
}
