/*
 * Plays songs through one host media player created in start under PLAYER, with queue, position,
 * mode and history kept in the engine's enji state. playAt, step, command 53 and ended all start a
 * song through play, which updates the state, records the play in history, tells the panels, then
 * binds a local or downloaded file at once or asks the service for a URL. The player's events
 * arrive in follow, which mirrors phase and position into the state, passes the player to the
 * panels and moves on when the phase first becomes Ended. Volume and mute are kept here and sent
 * to the player together.
 */
package com.jalralix.enji

import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernCoreMedia
import dev.bern.runtime.BernMediaPhase
import dev.bern.runtime.BernReader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Playback (commands 24 to 28, 39, 42 to 46, 48 to 51, 53, 54 and 58): the queue, the play mode,
 * the history and the now-playing notification, over one of the engine's media players. The
 * engine loads and plays through the host's media backend and follows the player's events.
 */
class EnjiPlayer(private val engine: EnjiEngine) {
    private val service get() = engine.service
    private val media get() = engine.core.media
    /**
     * The state shows volume 0 while muted, but volume keeps the level so unmuting brings it back.
     */
    private var muted = false
    private var volume = 1.0
    /** Counts the songs started, so the answer for one that was replaced is dropped. */
    private var started = 0
    /**
     * Hands out keys for history entries; a song played again keeps its earlier key.
     */
    private var historyKeys = 0L
    /**
     * The phase at the last event, so reaching Ended moves on only once.
     */
    private var lastPhase = BernMediaPhase.Idle

    fun start() {
        media.create(PLAYER, "engine")
        // Events of any other player are ignored.
        media.listeners += { player -> if (player.id == PLAYER) follow(player) }
        // Written directly rather than through update, so nothing is broadcast or kept here.
        engine.enji = engine.enji.copy(volume = volume)
    }

    fun command(number: Int, params: BernReader) {
        val enji = engine.enji
        when (number) {
            // Inserts right after the current song without moving queueAt: with queueAt 2 in a
            // queue of 5 the song goes to index 3.
            24 -> song(params).let { song -> queue(enji.queue.take(enji.queueAt.toInt() + 1) + song + enji.queue.drop(enji.queueAt.toInt() + 1)) }
            25 -> song(params).let { song -> queue(enji.queue + song) }
            26 -> params.i64().toInt().let { index ->
                if (index !in enji.queue.indices) throw BernCommandFailure("invalid_params", "no queued song $index")
                val at = enji.queueAt.toInt()
                // Removing an earlier song shifts queueAt down by one; removing the current one
                // keeps queueAt, which then points at the song that followed.
                engine.update { copy(queue = queue.filterIndexed { i, _ -> i != index }, queueAt = if (index < at) queueAt - 1 else queueAt) }
            }
            // hasHistory is worked out from the list after the filter.
            27 -> params.i64().let { key -> engine.update { copy(history = history.filter { it.key != key }).let { it.copy(hasHistory = it.history.isNotEmpty()) } } }
            28 -> engine.update { copy(history = emptyList(), hasHistory = false) }
            // Plays the fetched playlist from its first song; a failed call shows as an error.
            39 -> service.call("/playlist", mapOf("id" to params.i64().toString())) { answer, failure ->
                if (answer == null) return@call engine.showError(failure!!.message)
                playAt(EnjiLibrary.songs(answer.getJSONArray("songs")), 0)
            }
            // The source comes first, then the index into what engine.songs lists for it.
            42 -> App_Source.decode(params).let { source -> playAt(engine.songs(source), params.i64().toInt()) }
            43 -> toggle()
            44 -> step(1)
            45 -> step(-1)
            46 -> params.f64().let { progress ->
                val duration = media.players[PLAYER]?.duration ?: return
                // Progress is a fraction of the duration: 0.25 of a 200000 ms song seeks to 50000
                // ms; with no known duration nothing happens.
                seekTo((progress.coerceIn(0.0, 1.0) * duration).toLong())
            }
            48 -> params.f64().let { level ->
                volume = level.coerceIn(0.0, 1.0)
                muted = false
                sendVolume()
            }
            49 -> { muted = !muted; sendVolume() }
            50 -> enji.current?.let { song ->
                service.call("/song/like", mapOf("id" to song.id.toString())) { answer, failure ->
                    if (answer == null) return@call engine.showError(failure!!.message)
                    // The answer's liked state shows only if the same song is still current; the
                    // library reloads either way.
                    if (engine.enji.currentId == song.id) engine.update { copy(currentLiked = answer.getBoolean("liked")) }
                    engine.library.loadMine()
                }
            }
            // The mode becomes Shuffle even when the source is empty; a song starts only when
            // there is one.
            51 -> engine.songs(App_Source.decode(params)).let { songs ->
                engine.update { copy(mode = App_PlayMode.Shuffle) }
                if (songs.isNotEmpty()) playAt(songs, songs.indices.random())
            }
            53 -> params.i64().toInt().let { index ->
                if (index !in enji.queue.indices) throw BernCommandFailure("invalid_params", "no queued song $index")
                // enji is the state read before this update, so the index still refers to the same
                // queue.
                engine.update { copy(queueAt = index.toLong()) }
                play(enji.queue[index])
            }
            // Steps through the modes in declared order, wrapping after the last.
            54 -> engine.update { copy(mode = App_PlayMode.entries[(mode.ordinal + 1) % App_PlayMode.entries.size]) }
            58 -> App_Quality.decode(params).let { quality -> engine.update { copy(quality = quality) } }
        }
    }

    fun seekTo(millis: Long) {
        // Nothing happens before the player exists.
        val player = media.players[PLAYER] ?: return
        media.perform(player, 4) { i64(millis) }
    }

    /** The notification's buttons: play, pause, next, previous. */
    fun nowPlayingCommand(name: String) {
        when (name) {
            "play", "pause" -> if (engine.enji.playing != (name == "play")) toggle()
            "next" -> step(1)
            "previous" -> step(-1)
        }
    }

    private fun song(params: BernReader): App_Song {
        val source = App_Source.decode(params)
        val index = params.i64().toInt()
        // A source and index that name no song fail the command.
        return engine.songs(source).getOrNull(index) ?: throw BernCommandFailure("invalid_params", "no song $index in ${source.name}")
    }

    /**
     * Only the queue is replaced; callers keep queueAt pointing where it should.
     */
    private fun queue(songs: List<App_Song>) = engine.update { copy(queue = songs) }

    private fun playAt(songs: List<App_Song>, index: Int) {
        val song = songs.getOrNull(index) ?: throw BernCommandFailure("invalid_params", "no song $index")
        // An unavailable song fails the command before the queue changes.
        if (song.unavailable) throw BernCommandFailure("unavailable", "“${song.name}” can't be played")
        engine.update { copy(queue = songs, queueAt = index.toLong()) }
        play(song)
    }

    private fun play(song: App_Song) {
        // This play's number; the URL answer is used only if no later play has started.
        val mine = ++started
        engine.update {
            copy(
                current = song, currentId = song.id, currentLiked = false, playing = true, buffering = true, progress = 0.0, elapsed = "0:00",
                total = song.duration, coverPulse = coverPulse + 1,
            )
        }
        remember(song)
        engine.panels.songChanged(song)
        // A local song plays from its file.
        if (song.file.isNotEmpty()) return fromFile(song)
        // A downloaded copy plays from its file instead of asking the service.
        engine.downloads.files[song.id]?.let { return fromFile(song.copy(file = it)) }
        service.call("/song/url", mapOf("id" to song.id.toString(), "quality" to engine.enji.quality.name.lowercase())) { answer, failure ->
            if (mine != started) return@call
            if (answer == null) {
                // A failed lookup stops the song it was for and shows why.
                engine.update { copy(playing = false, buffering = false) }
                return@call engine.showError(failure!!.message)
            }
            engine.update { copy(format = answer.getString("format"), preview = answer.getBoolean("preview"), currentLiked = answer.getBoolean("liked")) }
            // The quality asked for is the one set when the call went out.
            media.bind(PLAYER, answer.getString("url"))
            // Paused meanwhile, the song waits to be played.
            if (engine.enji.playing) media.players[PLAYER]?.let { media.perform(it, 2) }
            showNowPlaying()
        }
    }

    private fun fromFile(song: App_Song) {
        // The format is the file's extension in upper case: song.flac gives FLAC; a name with no
        // dot gives the whole path.
        engine.update { copy(format = song.file.substringAfterLast('.').uppercase(), preview = false) }
        media.bind(PLAYER, song.file)
        if (engine.enji.playing) media.players[PLAYER]?.let { media.perform(it, 2) }
        showNowPlaying()
    }

    private fun toggle() {
        val player = media.players[PLAYER] ?: return
        // With no current song there is nothing to toggle.
        if (engine.enji.current == null) return
        val playing = !engine.enji.playing
        engine.update { copy(playing = playing) }
        media.perform(player, if (playing) 2 else 3)
        showNowPlaying()
    }

    /** The next (1) or previous (-1) playable song, as the play mode says; unavailable songs are passed over. */
    private fun step(by: Int) {
        val enji = engine.enji
        val queue = enji.queue
        // A queue with no playable song, empty included, changes nothing; this also keeps the loop
        // below from running forever.
        if (queue.none { !it.unavailable }) return
        var at = enji.queueAt.toInt()
        do {
            // Shuffle picks any other index at random; otherwise the index moves by one and wraps:
            // going back from 0 in a queue of 4 lands on 3.
            at = if (enji.mode == App_PlayMode.Shuffle && queue.size > 1) (queue.indices - at).random()
            else Math.floorMod(at + by, queue.size)
        } while (queue[at].unavailable)
        engine.update { copy(queueAt = at.toLong()) }
        play(queue[at])
    }

    private fun follow(player: BernCoreMedia.Player) {
        // Events before a song is bound are ignored.
        if (player.url == null) return
        val duration = player.duration ?: 0L
        engine.update {
            copy(
                playing = when (player.phase) { BernMediaPhase.Playing -> true; BernMediaPhase.Paused, BernMediaPhase.Ended, BernMediaPhase.Failed -> false; else -> playing },
                buffering = player.phase == BernMediaPhase.Loading || player.phase == BernMediaPhase.Buffering,
                progress = if (duration > 0) player.position.toDouble() / duration else 0.0,
                elapsed = time(player.position), total = if (duration > 0) time(duration) else total,
            )
        }
        engine.panels.follow(player)
        val entered = player.phase != lastPhase
        lastPhase = player.phase
        // Only the event that enters Ended counts; later events still in Ended change nothing.
        if (entered && player.phase == BernMediaPhase.Ended) ended()
    }

    private fun ended() {
        // RepeatOne plays the same song again from its start; every other mode moves on.
        if (engine.enji.mode == App_PlayMode.RepeatOne) engine.enji.current?.let { play(it) } else step(1)
    }

    private fun sendVolume() {
        // The state shows 0 while muted; the player gets the kept level and the mute flag
        // separately.
        engine.update { copy(volume = if (muted) 0.0 else this@EnjiPlayer.volume) }
        val player = media.players[PLAYER] ?: return
        media.perform(player, 5) { f64(volume) }
        media.perform(player, 6) { bool(muted) }
    }

    // Each play enters the history: a song played again moves to the top, counted.
    private fun remember(song: App_Song) {
        // Time of the play in minutes, the form the history shows.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        val before = engine.enji.history.firstOrNull { it.song.id == song.id }
        // A song played twice before keeps its key and now counts 3 plays.
        val played = App_Played(before?.key ?: ++historyKeys, song, now, (before?.plays ?: 0) + 1)
        // The entry moves to the top, replacing the song's earlier one.
        engine.update { copy(history = listOf(played) + history.filter { it.song.id != song.id }, hasHistory = true) }
    }

    private fun showNowPlaying() {
        val song = engine.enji.current ?: return
        engine.core.bridge.nowPlaying(song.name, song.artists, engine.enji.playing)
        // The overlay's play button follows the playing flag as well.
        engine.panels.overlay()
    }

    companion object {
        const val PLAYER = "enji.player"

        /**
         * Whole minutes and two-digit seconds: 125400 ms gives 2:05.
         */
        fun time(millis: Long) = (millis / 1000).let { "%d:%02d".format(it / 60, it % 60) }
    }
}
