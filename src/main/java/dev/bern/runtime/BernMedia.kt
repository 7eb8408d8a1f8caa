package dev.bern.runtime

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.ui.PlayerView

object BernMedia {
    private var revision = 0L
    val players: SnapshotStateMap<String, BernPlayerState> = mutableStateMapOf()
    private val surfaces = HashMap<String, Pair<PlayerView, String>>()
    lateinit var backend: BernMediaBackend
        private set

    fun receive(bytes: ByteArray) {
        val reader = BernReader(bytes)
        try {
            val next = reader.u64()
            // Snapshots older than the last applied revision are dropped; an equal revision is
            // applied again.
            if (next < revision) return
            val count = reader.u32()
            // The whole snapshot is decoded before any state changes, so a malformed payload
            // leaves players and revision untouched. With duplicate playerIDs, the last one wins.
            val snapshot = List(count.toInt()) { BernPlayerState.decode(reader) }.associateBy { it.playerID }
            revision = next
            // Players missing from the snapshot are removed.
            players.keys.retainAll(snapshot.keys)
            for ((id, value) in snapshot) {
                // Writing only changed entries avoids notifying readers of unchanged players.
                if (players[id] != value) players[id] = value
            }
        } catch (problem: Exception) {
            // Decode errors are recorded on the host, never thrown to the caller.
            BernHost.failure = BernFailure(null, "invalid_media_state", problem.toString())
        }
    }

    fun attachExecutor(context: Context) {
        // attach() reads backend, so it must be assigned before any view is attached.
        backend = BernMediaBackend(context.applicationContext)
        BernNative.mediaExecutorAttached(
            BernHost.handle,
            BernWriter().apply { text("media3"); text("1"); u8(0); u8(0) }.bytes(),
        )
        // Pull the current state once so players are filled without waiting for the next push.
        receive(BernNative.mediaSnapshot(BernHost.handle))
    }

    fun command(
        command: BernMediaCommand,
        player: String,
        window: String?,
        encode: (BernWriter) -> Unit = {},
    ) {
        // The enum ordinal is the wire code, so reordering BernMediaCommand changes what is sent.
        BernHost.dispatchMedia(command.ordinal, window) { writer ->
            writer.text(player)
            encode(writer)
        }
    }

    fun open(player: String, url: String, window: String?) =
        command(BernMediaCommand.Open, player, window) { it.text(url) }

    fun seek(player: String, positionMs: Long, window: String?) =
        command(BernMediaCommand.Seek, player, window) { it.i64(positionMs) }

    fun setVolume(player: String, volume: Double, window: String?) =
        command(BernMediaCommand.SetVolume, player, window) { it.f64(volume) }

    fun setMuted(player: String, muted: Boolean, window: String?) =
        command(BernMediaCommand.SetMuted, player, window) { it.bool(muted) }

    fun create(player: String, owner: String) =
        BernHost.status(
            BernNative.mediaCreate(
                BernHost.handle,
                BernWriter().apply { text(player); text(owner) }.bytes(),
            )
        )

    fun bind(player: String, url: String?) =
        BernHost.status(
            BernNative.mediaBind(
                BernHost.handle,
                BernWriter().apply {
                    text(player)
                    // Presence byte: 0 means no URL, 1 is followed by the URL.
                    if (url == null) u8(0) else { u8(1); text(url) }
                }.bytes(),
            )
        )

    fun release(player: String) {
        BernNative.mediaRelease(
            BernHost.handle,
            BernWriter().apply { text(player) }.bytes(),
        )
    }

    fun attach(view: PlayerView, token: String, player: String, window: String) {
        view.player = backend.player(player).player
        // The window is kept so windowClosed can find this surface.
        surfaces[token] = view to window
        BernNative.mediaView(
            BernHost.handle,
            BernWriter().apply {
                text(token)
                // 1 marks an attach; detach sends 0 with no player or window.
                u8(1)
                text(player)
                text(window)
            }.bytes(),
        )
    }

    fun detach(token: String) {
        // Unknown tokens are ignored, so repeated detaches do nothing.
        val (view, _) = surfaces.remove(token) ?: return
        view.player = null
        BernNative.mediaView(
            BernHost.handle,
            BernWriter().apply {
                text(token)
                u8(0)
            }.bytes(),
        )
    }

    fun windowClosed(window: String) {
        // Keys are copied first because detach removes entries from surfaces.
        surfaces.filterValues { it.second == window }.keys.toList().forEach(::detach)
    }
}
