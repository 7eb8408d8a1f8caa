/*
 * Keeps the current song's lyric lines, comment pages and details in the engine's enji state and
 * draws the desktop lyrics overlay from that state. songChanged clears the old song's fields and
 * starts up to three service calls. Each answer is dropped when `song` no longer holds the id it
 * was asked for, so a late answer never lands on a newer song. follow is called from the player's
 * event handler and after lyrics arrive; it picks the current line from the position and redraws
 * the overlay, which is also redrawn after each setting it shows changes.
 */
package com.jalralix.enji

import dev.bern.runtime.BernCoreMedia
import dev.bern.runtime.BernReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * The current song's lyrics, comments and details, the panels that show them, lyrics over the
 * cover and on the desktop (commands 41, 47, 52, 55 to 57, 63 to 65 and 73 to 75). The lyrics
 * follow the player's position; the desktop lyrics are an overlay whose buttons come back here.
 */
class EnjiPanels(private val engine: EnjiEngine) {
    /**
     * Read through the engine on each use, since the engine sets its service only when it starts.
     */
    private val service get() = engine.service
    /**
     * Id of the song the panels are for, 0 before the first songChanged; answers are checked
     * against it, and loadDetails does nothing while it is 0.
     */
    private var song = 0L
    /**
     * The last comments page that arrived; command 57 asks for the one after it.
     */
    private var page = 0

    fun command(number: Int, params: BernReader) {
        when (number) {
            // Turning online info on loads details at once; turning it off leaves any details
            // already shown.
            41 -> params.bool().let { on -> engine.update { copy(onlineInfo = on) }; if (on) loadDetails() }
            // Keys are the line indices set in songChanged; an unknown key does nothing.
            47 -> params.i64().let { key ->
                val line = engine.enji.lyrics.firstOrNull { it.key == key } ?: return
                // Line times are seconds and the player works in milliseconds: a line at 12.5 s
                // seeks to 12500.
                engine.player.seekTo((line.time * 1000).toLong())
            }
            // While browsing, follow leaves scrollTo and scrollTick alone, so the lyrics don't
            // jump back while the user scrolls them.
            52 -> params.bool().let { on -> engine.update { copy(browsing = on) } }
            55 -> App_Panel.decode(params).let { panel -> engine.update { copy(panel = panel, panelOpen = true) } }
            // Pressing the panel that is open closes it; any other panel, or a press while closed,
            // opens the pressed panel.
            56 -> App_Panel.decode(params).let { panel ->
                engine.update { if (panelOpen && this.panel == panel) copy(panelOpen = false) else copy(panel = panel, panelOpen = true) }
            }
            // One page loads at a time, and only while the last answer said more exist.
            57 -> if (engine.enji.commentsMore && !engine.enji.commentsLoading) loadComments(page + 1)
            // The overlay shows the translation line, so it is drawn again.
            63 -> params.bool().let { on -> engine.update { copy(showTranslation = on) }; overlay() }
            64 -> params.bool().let { on -> engine.update { copy(backdrop = on) } }
            65 -> params.bool().let { on -> engine.update { copy(showFormat = on) } }
            73 -> params.bool().let { on -> engine.update { copy(coverLyrics = on) } }
            // Turning this off makes overlay() hide the overlay.
            74 -> params.bool().let { on -> engine.update { copy(desktopLyrics = on) }; overlay() }
            75 -> params.bool().let { on -> engine.update { copy(desktopLyricsLocked = on) }; overlay() }
        }
    }

    /** A new song is current: its lyrics, comments and, when online info is on, details. */
    fun songChanged(current: App_Song) {
        // Set before the calls start, so their answers can be checked against it.
        song = current.id
        // Everything of the old song is cleared at once, so no old lyrics, comments or details
        // stay on screen while the new ones load.
        engine.update {
            copy(lyrics = emptyList(), hasLyrics = false, line = -1, lyricNow = "", lyricNowTranslation = "", lyricNext = "",
                comments = emptyList(), commentsTotal = 0, commentsMore = false, details = null)
        }
        service.call("/song/lyric", mapOf("id" to current.id.toString())) { answer, _ ->
            if (answer == null || song != current.id) return@call
            val lines = answer.getJSONArray("lines")
            val lyrics = List(lines.length()) { i ->
                lines.getJSONObject(i).let {
                    val translation = it.optString("translation")
                    // A line's key is its index; it starts not current and unblurred until follow
                    // places it.
                    App_LyricLine(i.toLong(), it.getDouble("time"), it.getString("text"), translation, translation.isNotEmpty(), false, 0.0)
                }
            }
            engine.update { copy(lyrics = lyrics, hasLyrics = lyrics.isNotEmpty()) }
            // Places the current line now instead of waiting for the player's next event.
            engine.core.media.players[EnjiPlayer.PLAYER]?.let(::follow)
        }
        // Page 0 replaces the comment list instead of adding to it.
        loadComments(0)
        if (engine.enji.onlineInfo) loadDetails()
    }

    /** Moves the current line to where the player is. */
    fun follow(player: BernCoreMedia.Player) {
        val enji = engine.enji
        val seconds = player.position / 1000.0
        // Index of the last line whose time has passed, -1 before the first line or with no
        // lyrics: for lines at 0, 4 and 9 s, a position of 5.2 s gives 1.
        val at = enji.lyrics.indexOfLast { it.time <= seconds }.toLong()
        // Most position events fall inside the same line; they cause no broadcast and no overlay
        // redraw.
        if (at == enji.line) return
        engine.update {
            // Blur grows with the distance from the current line and stops at 4: two lines away
            // gives 2.0, ten gives 4.0; with no current line nothing is blurred.
            copy(
                line = at, lyrics = lyrics.mapIndexed { i, l -> l.copy(current = i.toLong() == at, blur = if (at < 0) 0.0 else minOf(4.0, Math.abs(i - at).toDouble())) },
                lyricNow = lyrics.getOrNull(at.toInt())?.text.orEmpty(), lyricNowTranslation = lyrics.getOrNull(at.toInt())?.translation.orEmpty(),
                lyricNext = lyrics.getOrNull(at.toInt() + 1)?.text.orEmpty(),
                scrollTo = if (browsing) scrollTo else at, scrollTick = if (browsing) scrollTick else scrollTick + 1,
            )
        }
        // The overlay's text is lyricNow, which may have just changed.
        overlay()
    }

    private fun loadComments(next: Int) {
        // Captured so an answer that arrives after the song changed is dropped.
        val id = song
        engine.update { copy(commentsLoading = true) }
        service.call("/song/comments", mapOf("id" to id.toString(), "page" to next.toString())) { answer, _ ->
            if (song != id) return@call
            // A failure only ends loading; the page and list stay, so command 57 asks for the same
            // page again.
            if (answer == null) return@call engine.update { copy(commentsLoading = false) }
            page = next
            val got = answer.getJSONArray("comments").let { a ->
                List(a.length()) { i -> a.getJSONObject(i).let {
                    App_Comment(it.getLong("id"), it.getString("user"), App_MediaSource(it.getString("avatar")), it.getString("content"), it.getLong("likes").toString(), it.getString("time"))
                } }
            }
            engine.update {
                // Page 0 starts a fresh list; later pages are appended to the comments already
                // shown.
                copy(comments = (if (next == 0) emptyList() else comments) + got, commentsTotal = answer.getLong("total"),
                    commentsMore = answer.getBoolean("more"), commentsLoading = false)
            }
        }
    }

    private fun loadDetails() {
        // With no song yet there is nothing to ask for.
        val id = song.takeIf { it != 0L } ?: return
        engine.update { copy(detailsLoading = true) }
        service.call("/song/detail", mapOf("id" to id.toString())) { answer, _ ->
            if (song != id) return@call
            // A failed call leaves details null.
            engine.update { copy(details = answer?.let(::details), detailsLoading = false) }
        }
    }

    private fun details(json: JSONObject) = App_Details(
        json.getString("album"), App_MediaSource(json.getString("albumCover")), json.getString("released"), json.getString("company"),
        json.getString("albumDescription"), json.getString("artist"), App_MediaSource(json.getString("artistPicture")), json.getString("artistDescription"),
    )

    /** Draws the desktop lyrics overlay, or takes it away. */
    fun overlay() {
        val enji = engine.enji
        // With desktop lyrics off the overlay is hidden and nothing is drawn.
        if (!enji.desktopLyrics) return engine.core.bridge.overlayHide(OVERLAY)
        val lines = JSONArray().put(JSONObject().put("text", enji.lyricNow).put("size", 20).put("bold", true))
        // The translation line is added only while translations are shown, even when it is empty.
        if (enji.showTranslation) lines.put(JSONObject().put("text", enji.lyricNowTranslation).put("size", 15).put("color", "#ffdddddd"))
        val buttons = JSONArray()
        // Symbols follow the state: toggle shows pause while playing, lock shows a closed lock
        // while locked.
        for ((id, symbol) in listOf("previous" to "backward.fill", "toggle" to if (enji.playing) "pause.fill" else "play.fill",
            "next" to "forward.fill", "lock" to if (enji.desktopLyricsLocked) "lock.fill" else "lock.open.fill", "close" to "xmark")) {
            buttons.put(JSONObject().put("id", id).put("symbol", symbol))
        }
        // The whole overlay is sent again as one JSON text on every call.
        engine.core.bridge.overlayShow(OVERLAY, JSONObject().put("lines", lines).put("buttons", buttons).put("locked", enji.desktopLyricsLocked).toString())
    }

    /** A button of the desktop lyrics was pressed. */
    fun pressed(button: String) {
        // Play and pause go through the notification's commands, so the state is checked the same
        // way.
        when (button) {
            "previous" -> engine.player.nowPlayingCommand("previous")
            "next" -> engine.player.nowPlayingCommand("next")
            "toggle" -> engine.player.nowPlayingCommand(if (engine.enji.playing) "pause" else "play")
            "lock" -> { engine.update { copy(desktopLyricsLocked = !desktopLyricsLocked) }; overlay() }
            "close" -> { engine.update { copy(desktopLyrics = false) }; overlay() }
        }
    }

    companion object {
        /**
         * The engine compares an overlay's name with this to route its button presses here.
         */
        const val OVERLAY = "enji.lyrics"
    }
}
