/*
 * Connects native media state and commands to Compose video views. receive decodes snapshots from
 * native, each tagged with a revision, into the observable players map. BernVideo and its controls
 * read that map to choose overlays, labels and which controls are enabled, and user actions go
 * back out through command and its helpers to BernHost.dispatchMedia. Videos bound to a source
 * create, bind and release their native player in effects keyed by the player id. Each
 * BernVideoSurface attaches a PlayerView under a random token that is recorded in surfaces, so
 * detach and windowClosed can unhook it later. attachExecutor must run before attach, because
 * attach reads the lateinit backend.
 */
package dev.bern.runtime

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToLong

object BernMedia {
    /**
     * Highest snapshot revision applied so far. Older snapshots are ignored.
     */
    private var revision = 0L
    /**
     * A snapshot state map, so composables that read an entry recompose when receive changes it.
     */
    val players: SnapshotStateMap<String, BernPlayerState> = mutableStateMapOf()
    /**
     * Maps a surface token to its PlayerView and the id of the window that owns it.
     */
    private val surfaces = HashMap<String, Pair<PlayerView, String>>()
    /**
     * Set only by attachExecutor. Reading it earlier throws, as lateinit requires.
     */
    lateinit var backend: BernMediaBackend
        private set

    /**
     * The payload is a u64 revision, a u32 count, then that many encoded player states.
     */
    fun receive(bytes: ByteArray) {
        val reader = BernReader(bytes)
        try {
            val next = reader.u64()
            // An equal revision still goes through. For example, with 5 stored, 4 is dropped and 5
            // is applied again.
            if (next < revision) return
            val count = reader.u32()
            // associateBy keeps the last entry when a playerID repeats.
            val snapshot = List(count) { BernPlayerState.decode(reader) }.associateBy { it.playerID }
            // The revision moves only after every entry decodes, so a truncated payload leaves
            // both revision and players unchanged.
            revision = next
            // Drops players missing from the snapshot, so the map mirrors it exactly.
            players.keys.retainAll(snapshot.keys)
            for ((id, value) in snapshot) {
                // Only entries that differ by equals are written back into the state map.
                if (players[id] != value) players[id] = value
            }
        } catch (problem: Exception) {
            // A decode error becomes a host failure with no window attached.
            BernHost.failure = BernFailure(null, "invalid_media_state", problem.toString())
        }
    }

    fun attachExecutor(context: Context) {
        // The application context is used, so the backend never holds an Activity.
        backend = BernMediaBackend(context.applicationContext)
        BernNative.mediaExecutorAttached(
            BernHost.handle,
            BernWriter().apply { text("media3"); text("1"); u8(0); u8(0) }.bytes(),
        )
        // Pulls the current snapshot right away. It passes through the same revision check as
        // later pushes.
        receive(BernNative.mediaSnapshot(BernHost.handle))
    }

    /**
     * The player id is written first, then any payload from encode. The command's ordinal is the
     * code that is sent, so reordering BernMediaCommand changes what native receives.
     */
    fun command(
        command: BernMediaCommand,
        player: String,
        window: String?,
        encode: (BernWriter) -> Unit = {},
    ) {
        BernHost.dispatchMedia(command.ordinal, window) { writer ->
            writer.text(player)
            encode(writer)
        }
    }

    /**
     * Each helper below appends one value after the player id: the URL text, an i64 position in
     * ms, an f64 volume or a bool.
     */
    fun open(player: String, url: String, window: String?) =
        command(BernMediaCommand.Open, player, window) { it.text(url) }

    fun seek(player: String, positionMs: Long, window: String?) =
        command(BernMediaCommand.Seek, player, window) { it.i64(positionMs) }

    fun setVolume(player: String, volume: Double, window: String?) =
        command(BernMediaCommand.SetVolume, player, window) { it.f64(volume) }

    fun setMuted(player: String, muted: Boolean, window: String?) =
        command(BernMediaCommand.SetMuted, player, window) { it.bool(muted) }

    /**
     * Returns whatever BernHost.status makes of the native result. BernVideo treats a non-null
     * result as a failure with a code and a message.
     */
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
                    // The optional URL is sent as a presence byte: 0 alone, or 1 followed by the
                    // text.
                    if (url == null) u8(0) else { u8(1); text(url) }
                }.bytes(),
            )
        )

    fun release(player: String) {
        // BernVideo calls this only after a create that returned no failure.
        BernNative.mediaRelease(
            BernHost.handle,
            BernWriter().apply { text(player) }.bytes(),
        )
    }

    fun attach(view: PlayerView, token: String, player: String, window: String) {
        // backend.player creates the wrapper on first use, so a view can attach before any source
        // is loaded.
        view.player = backend.player(player).player
        // A repeated token replaces the earlier entry.
        surfaces[token] = view to window
        BernNative.mediaView(
            BernHost.handle,
            BernWriter().apply {
                text(token)
                // A 1 marks an attach and is followed by the player and window. detach sends 0 and
                // only the token.
                u8(1)
                text(player)
                text(window)
            }.bytes(),
        )
    }

    fun detach(token: String) {
        // A token that is unknown or already removed returns without telling native, so a second
        // detach does nothing.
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
        // Collects the tokens of the closed window first, because detach removes entries from
        // surfaces.
        surfaces.filterValues { it.second == window }.keys.toList().forEach(::detach)
    }
}

/** Renders a video with its accessibility label, a status overlay and optional transport controls. */
@Composable
fun BernVideo(
    target: String,
    label: String?,
    binding: BernVideoBinding,
    controls: Boolean,
    fit: BernVideoFit,
    corner: Dp? = null,
    fillsContainer: Boolean = false,
) {
    val window = LocalBernWindow.current
    // A Source binding derives its id from the window and the target. For example, window "w1" and
    // target "intro" give "w1/intro".
    val id = when (binding) {
        is BernVideoBinding.Player -> binding.id
        is BernVideoBinding.Source -> "${window.id}/$target"
    }
    // Stays null until a snapshot contains this id. The status overlay then shows the unavailable
    // view.
    val state = BernMedia.players[id]
    val resolvedLabel = label ?: BernText.string("bern.media.video")

    // Registers the video itself as a Bern control whose state text follows the player.
    val describeState = remember(id) { { BernMedia.players[id].describe() } }
    BernControl(target, "video", resolvedLabel, actions = BernControlActions(value = { describeState().orEmpty() }))

    // An empty window id skips create and bind, and the surface check below skips attaching as
    // well.
    if (binding is BernVideoBinding.Source && window.id.isNotEmpty()) {
        DisposableEffect(id) {
            // Runs once per id.
            val failure = BernMedia.create(id, window.id)
            if (failure != null) {
                BernHost.failure = BernFailure(window.id, failure.code, failure.message)
            }
            // Release runs only if create reported no failure.
            onDispose { if (failure == null) BernMedia.release(id) }
        }
        val source = binding.url
        // Binds again whenever the id or the URL changes. A null URL is sent as well.
        LaunchedEffect(id, source) {
            BernMedia.bind(id, binding.url)?.let {
                BernHost.failure = BernFailure(window.id, it.code, it.message)
            }
        }
    }

    val outerModifier = if (fillsContainer) Modifier.fillMaxSize() else Modifier.fillMaxWidth()
    Column(outerModifier, verticalArrangement = Arrangement.Top) {
        // When filling its container, the media box takes the height left in the Column. Otherwise
        // it is 16:9, so 320dp wide gives 180dp tall.
        val mediaModifier = if (fillsContainer) {
            Modifier.fillMaxWidth().weight(1f)
        } else {
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        }
        Box(
            mediaModifier
                .let { if (corner != null) it.clip(RoundedCornerShape(corner)) else it }
                .background(Color.Black)
                .semantics {
                    contentDescription = resolvedLabel
                    // describe returns null for a missing state, which becomes an empty
                    // description.
                    stateDescription = state.describe() ?: ""
                },
            contentAlignment = Alignment.Center,
        ) {
            // The status overlay is composed after the surface, so it draws on top of it.
            if (state != null && window.id.isNotEmpty()) {
                BernVideoSurface(id, window.id, fit, showsVideo(state), corner != null)
            }
            BernVideoStatus(state)
        }

        if (controls) BernVideoControls(target, id, state)
    }
}

/** Whether the player is in a phase that has a video frame to show. */
private fun showsVideo(state: BernPlayerState?): Boolean = when (state?.phase) {
    // Loading, Idle, Failed, Unavailable and a null state return false. The surface then stays
    // transparent behind the overlay.
    BernMediaPhase.Ready, BernMediaPhase.Playing, BernMediaPhase.Paused,
    BernMediaPhase.Buffering, BernMediaPhase.Ended -> true
    else -> false
}

/** Hosts a `PlayerView` attached to the player; it is hidden by alpha while no frame is shown. */
@Composable
private fun BernVideoSurface(
    playerId: String,
    windowId: String,
    fit: BernVideoFit,
    visible: Boolean,
    clipped: Boolean = false,
) {
    // A token per composition instance, kept across recompositions, so two surfaces on one player
    // have separate entries.
    val surfaceId = remember { UUID.randomUUID().toString() }
    val context = LocalContext.current
    // The view is rebuilt only when clipped changes.
    val surface = remember(clipped) {
        // When clipped, a layout is looked up by name. If the id is 0 or the inflated root is not
        // a PlayerView, a plain PlayerView is built instead.
        val layoutId = if (clipped) {
            @Suppress("DiscouragedApi")
            context.resources.getIdentifier(
                "bern_player_texture", "layout", context.packageName,
            )
        } else {
            0
        }
        val inflatedView = if (layoutId != 0) LayoutInflater.from(context).inflate(layoutId, null) else null
        (inflatedView as? PlayerView ?: PlayerView(context)).apply {
            // Its own controller is turned off, since BernVideoControls draws the transport.
            useController = false
            setShutterBackgroundColor(android.graphics.Color.BLACK)
        }
    }
    // A change of player or window disposes the old attachment and detaches its token before
    // attaching again.
    DisposableEffect(playerId, windowId) {
        BernMedia.attach(surface, surfaceId, playerId, windowId)
        onDispose { BernMedia.detach(surfaceId) }
    }
    // factory hands back the remembered view. update reapplies the resize mode and alpha on each
    // recomposition.
    AndroidView(
        factory = { surface },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            view.resizeMode = when (fit) {
                BernVideoFit.Contain -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                BernVideoFit.Cover -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                BernVideoFit.Fill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            view.alpha = if (visible) 1f else 0f
        },
    )
}

/** Overlay showing the loading, failed, empty or unavailable status of the player. */
@Composable
private fun BernVideoStatus(state: BernPlayerState?) {
    val white = Color.White
    // A null state shares the unavailable branch.
    when (state?.phase) {
        BernMediaPhase.Idle -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = white)
            Text(BernText.string("bern.media.empty"), color = white)
        }

        BernMediaPhase.Loading -> CircularProgressIndicator(color = white)
        BernMediaPhase.Failed -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Filled.Warning, contentDescription = null, tint = white)
            Text(BernText.string("bern.media.failed"), color = white)
            // A missing error shows as empty text.
            Text(state?.error ?: "", color = white.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall)
        }

        BernMediaPhase.Unavailable, null -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Filled.Info, contentDescription = null, tint = white)
            Text(BernText.string("bern.media.unavailable"), color = white)
        }
        // Phases with a frame show no overlay, so the video stays visible.
        BernMediaPhase.Ready, BernMediaPhase.Playing, BernMediaPhase.Paused,
        BernMediaPhase.Buffering, BernMediaPhase.Ended -> Unit
    }
}

/** Transport row: play/pause, position slider, mute and volume, each also registered as a Bern control. */
@Composable
private fun BernVideoControls(target: String, playerId: String, state: BernPlayerState?) {
    val window = LocalBernWindow.current
    // Holds the slider value while it is dragged. Null means the slider follows the player's
    // position.
    var scrubMs by remember { mutableStateOf<Float?>(null) }
    var volume by remember { mutableStateOf<Float?>(null) }
    // Reads the live map when a callback runs, while state is the value from composition.
    val current = { BernMedia.players[playerId] }
    val playing = state?.phase == BernMediaPhase.Playing || state?.phase == BernMediaPhase.Buffering
    // Control needs a source URL and a phase other than Idle, Failed or Unavailable.
    val canControl = state?.sourceURL != null && state.phase !in listOf(
        BernMediaPhase.Idle,
        BernMediaPhase.Failed,
        BernMediaPhase.Unavailable,
    )
    // Seeking also needs a known duration. Without one, the duration label reads as live when
    // control is allowed.
    val seekable = canControl && state?.seekable == true && state.durationMs != null
    val audible = state != null && state.phase != BernMediaPhase.Unavailable
    // Picks Play or Pause from the live phase, so repeated taps follow the latest state.
    val toggle: () -> Unit = {
        val live = current()
        BernMedia.command(
            if (live?.phase == BernMediaPhase.Playing ||
                live?.phase == BernMediaPhase.Buffering
            ) {
                BernMediaCommand.Pause
            } else {
                BernMediaCommand.Play
            },
            playerId,
            window.id,
        )
    }
    val toggleMute: () -> Unit = {
        val live = current()
        BernMedia.setMuted(playerId, !(live?.muted ?: false), window.id)
    }

    val playLabel = BernText.string(if (playing) "bern.media.pause" else "bern.media.play")
    val muted = state?.muted ?: false
    BernControl(
        "$target.play_pause", "button", playLabel, canControl,
        BernControlActions(activate = toggle),
    )
    BernControl(
        "$target.position", "slider", BernText.string("bern.media.position"), seekable,
        BernControlActions(
            setNumber = { ms -> BernMedia.seek(playerId, ms.roundToLong(), window.id) },
            value = { BernText.text((current()?.positionMs ?: 0L).toDouble()) },
        ),
    )
    BernControl(
        "$target.mute", "switch", BernText.string("bern.media.mute"), audible,
        BernControlActions(
            activate = toggleMute,
            setBool = { value -> BernMedia.setMuted(playerId, value, window.id) },
            value = { if (current()?.muted == true) "true" else "false" },
        ),
    )
    BernControl(
        "$target.volume", "slider", BernText.string("bern.media.volume"), audible,
        BernControlActions(
            setNumber = { value -> BernMedia.setVolume(playerId, value.coerceIn(0.0, 1.0), window.id) },
            value = { BernText.text(current()?.volume ?: 1.0) },
        ),
    )

    val durationMs = state?.durationMs ?: 0L
    // Slider values are milliseconds stored as floats.
    val durationSeconds = durationMs.toFloat()
    val positionSeconds = state?.positionMs?.toFloat() ?: 0f
    // Clamps the player position to the duration. A position of 65000 with a duration of 60000
    // shows as 60000.
    val position = scrubMs ?: positionSeconds.coerceAtMost(durationSeconds)
    val sliderColors = SliderDefaults.colors(
        thumbColor = MaterialTheme.colorScheme.onSurface,
        activeTrackColor = MaterialTheme.colorScheme.onSurface,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Play/pause: icon-only, labeled for a11y.
        IconButton(onClick = toggle, enabled = canControl) {
            Icon(BernIcons.get(if (playing) "pause.fill" else "play.fill"), contentDescription = playLabel)
        }
        // Elapsed time, seek slider and total duration.
        Text(
            bernTime(scrubMs?.toLong() ?: positionSeconds.toLong()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // The range is at least 0..1, so a null or zero duration still gives a valid range. When a
        // drag ends, it seeks to the scrub value, then clears it so the slider follows the player
        // again.
        Slider(
            value = position,
            onValueChange = { scrubMs = it }, modifier = Modifier.weight(1f),
            enabled = seekable, valueRange = 0f..maxOf(durationSeconds, 1f),
            onValueChangeFinished = {
                scrubMs?.toLong()?.let { BernMedia.seek(playerId, it, window.id) }
                scrubMs = null
            },
            colors = sliderColors,
        )
        Text(
            if (state?.durationMs == null) {
                if (canControl) {
                    BernText.string("bern.media.live")
                } else {
                    "--:--"
                }
            } else {
                bernTime(durationMs)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        IconButton(onClick = toggleMute, enabled = audible) {
            Icon(
                BernIcons.get(if (muted) "speaker.slash.fill" else "speaker.wave.2.fill"),
                contentDescription = BernText.string(
                    if (muted) "bern.media.unmute" else "bern.media.mute",
                ),
            )
        }
        // Works like the position slider. It shows the player volume, defaulting to 1.0, and sends
        // the value once the drag ends.
        Slider(
            value = volume ?: (state?.volume ?: 1.0).toFloat(), onValueChange = { volume = it },
            modifier = Modifier.width(72.dp), enabled = audible,
            onValueChangeFinished = { volume?.let { BernMedia.setVolume(playerId, it.toDouble(), window.id) }; volume = null },
            colors = sliderColors,
        )
    }
}

/** Phase, position and duration of the player, used as its accessibility state text. */
private fun BernPlayerState?.describe(): String? {
    val state = this ?: return null
    val total = state.durationMs?.let(::bernTime) ?: "--:--"
    // For example, Playing at 65000 ms with no duration gives "Playing 1:05 / --:--".
    return "${state.phase.name} ${bernTime(state.positionMs)} / $total"
}

/** Formats milliseconds as m:ss, or h:mm:ss from one hour on; negative values count as zero. */
fun bernTime(milliseconds: Long): String {
    // Integer division truncates. 3725000 ms gives 3725 s, then 1 h, 2 min and 5 s, shown as
    // "1:02:05". 59999 ms shows as "0:59".
    val seconds = max(milliseconds, 0L) / 1_000
    val hours = seconds / 3_600
    val minutes = (seconds % 3_600) / 60
    val remainder = seconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, remainder)
    else "%d:%02d".format(minutes, remainder)
}
