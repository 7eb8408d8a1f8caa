package com.jalralix.enji

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernIcons
import dev.bern.runtime.BernOverlay
import dev.bern.runtime.BernPicture
import dev.bern.runtime.BernShortcuts
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext

/** Space toggles playing while the window is shown. */
@Composable
fun PlaybackShortcuts(window: BernWindowContext) {
    DisposableEffect(window) {
        BernShortcuts.register(window, "space", { BernEngine.enjiToggle(window) })
        onDispose { BernShortcuts.remove(window) }
    }
}

@Composable
private fun Toggle(window: BernWindowContext) {
    val playing = BernEngine.enji.playing
    val label = BernText.string(if (playing) "bern.media.pause" else "bern.media.play")
    EnjiIcon("now.toggle", label, BernIcons.get(if (playing) "pause.fill" else "play.fill")) { BernEngine.enjiToggle(window) }
}

/** The bar under the page while a song is current: the song, play or pause, next, and the way to the full view. */
@Composable
fun NowPlayingBar(window: BernWindowContext) {
    val enji = BernEngine.enji
    val song = enji.current ?: return
    val draft = window.session(App_MainDraft::class.java)
    if (draft.now) return
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(song.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("now.title"), maxLines = 1)
                Text(song.artists, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            Toggle(window)
            EnjiIcon("now.next", BernText.string("bern.media.next"), BernIcons.get("forward.fill")) { BernEngine.enjiNextSong(window) }
            EnjiIcon("now.open", BernText.string("now.open"), Icons.Filled.KeyboardArrowUp) { draft.now = true }
        }
    }
}

@Composable
private fun EnjiSlider(target: String, label: String, value: Float, enabled: Boolean = true, change: (Double) -> Unit) {
    BernControl(target, "slider", label, enabled, BernControlActions(setNumber = change, value = { "%.3f".format(value) }))
    Slider(value, { change(it.toDouble()) }, Modifier.fillMaxWidth().testTag(target), enabled)
}

/** The full now-playing view: the song, its progress, the controls, the volume and the queue. */
@Composable
fun NowPlaying(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    EnjiIcon("now.close", BernText.string("now.close"), Icons.Filled.Close) { draft.now = false }
    val song = enji.current ?: return Text(BernText.string("now.nothing"))
    val cover = if (song.artwork.url.isNotEmpty()) song.artwork else song.cover
    if (!enji.backdrop) return NowPlaying(window, enji, song, cover)
    // The backdrop: the view stands on its cover, under a scrim that keeps the text readable.
    Box(Modifier.fillMaxWidth().testTag("now.backdrop")) {
        BernPicture(cover.url, null, Modifier.matchParentSize()) {}
        Box(Modifier.matchParentSize().background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { NowPlaying(window, enji, song, cover) }
    }
}

/** The song's cover, which pulses once as each song starts, with the lyric of the moment on it. */
@Composable
private fun NowCover(enji: App_EnjiState, cover: App_MediaSource, name: String) {
    val pulse = remember { Animatable(1f) }
    var pulsed by remember { mutableLongStateOf(enji.coverPulse) }
    LaunchedEffect(enji.coverPulse) {
        if (pulsed == enji.coverPulse) return@LaunchedEffect
        pulsed = enji.coverPulse
        pulse.animateTo(1.06f)
        pulse.animateTo(1f)
    }
    Box(Modifier.size(240.dp).graphicsLayer { scaleX = pulse.value; scaleY = pulse.value }) {
        Cover(cover, name, "now.cover", Modifier.fillMaxSize())
        if (enji.coverLyrics && enji.lyricNow.isNotEmpty()) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp)) {
                Text(enji.lyricNow, color = Color.White, modifier = Modifier.testTag("now.cover_lyric"))
                if (enji.showTranslation && enji.lyricNowTranslation.isNotEmpty()) Text(enji.lyricNowTranslation, color = Color.White)
                if (enji.lyricNext.isNotEmpty()) Text(enji.lyricNext, color = Color.LightGray, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("now.cover_next"))
            }
        }
    }
}

@Composable
private fun NowPlaying(window: BernWindowContext, enji: App_EnjiState, song: App_Song, cover: App_MediaSource) {
    NowCover(enji, cover, song.album)
    Text(song.name, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("now.name"))
    Text("${song.artists} · ${song.album}")
    if (enji.preview) Text(BernText.string("now.preview"), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("now.preview"))
    if (enji.showFormat && enji.format.isNotEmpty()) Text(enji.format, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("now.format"))
    EnjiSlider("now.seek", BernText.string("bern.media.position"), enji.progress.toFloat()) { BernEngine.enjiSeek(it, window) }
    Row(Modifier.fillMaxWidth()) {
        Text(enji.elapsed, modifier = Modifier.weight(1f).testTag("now.elapsed"))
        if (enji.buffering) Text(BernText.string("now.buffering"))
        Text(enji.total, modifier = Modifier.testTag("now.total"))
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        EnjiIcon("now.previous", BernText.string("bern.media.previous"), BernIcons.get("backward.fill")) { BernEngine.enjiPreviousSong(window) }
        Toggle(window)
        EnjiIcon("now.next", BernText.string("bern.media.next"), BernIcons.get("forward.fill")) { BernEngine.enjiNextSong(window) }
        EnjiIcon("now.like", BernText.string(if (enji.currentLiked) "now.unlike" else "now.like"), if (enji.currentLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder) {
            BernEngine.enjiToggleLike(window)
        }
    }
    Row {
        EnjiButton("now.mode", enji.mode.bernLabel, plain = true) { BernEngine.enjiNextMode(window) }
        if (!song.downloaded && !song.unavailable && song.id > 0) EnjiButton("now.download", BernText.string("song.download"), plain = true) {
            BernEngine.enjiDownloadCurrent(window)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val muted = enji.volume == 0.0
        EnjiIcon("now.mute", BernText.string(if (muted) "bern.media.unmute" else "bern.media.mute"), BernIcons.get(if (muted) "speaker.slash.fill" else "speaker.wave.2.fill")) {
            BernEngine.enjiToggleMute(window)
        }
        Column(Modifier.weight(1f)) { EnjiSlider("now.volume", BernText.string("bern.media.volume"), enji.volume.toFloat()) { BernEngine.enjiSetVolume(it, window) } }
    }
    Panels(window)
    Text(BernText.string("now.queue"), style = MaterialTheme.typography.titleMedium)
    enji.queue.forEachIndexed { i, queued ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                EnjiButton("queue.$i", if (i.toLong() == enji.queueAt) "▶ ${queued.name}" else queued.name, plain = true) {
                    BernEngine.enjiPlayQueued(i.toLong(), window)
                }
            }
            EnjiIcon("queue.$i.remove", BernText.string("now.unqueue"), Icons.Filled.Delete) { BernEngine.enjiRemoveFromQueue(i.toLong(), window) }
        }
    }
}

/** What was played, newest first, with when and how often. */
@Composable
fun History(window: BernWindowContext) {
    val enji = BernEngine.enji
    if (!enji.hasHistory) return Text(BernText.string("history.empty"), modifier = Modifier.testTag("history.empty"))
    EnjiButton("history.clear", BernText.string("history.clear"), plain = true) { BernEngine.enjiClearHistory(window) }
    enji.history.forEachIndexed { i, played ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                EnjiButton("history.${played.key}", played.song.name, plain = true) { BernEngine.enjiPlay(App_Source.History, i.toLong(), window) }
                Text("${played.`when`} · ${BernText.format("history.plays", listOf(played.plays.toString()))}", style = MaterialTheme.typography.bodySmall)
            }
            EnjiIcon("history.${played.key}.remove", BernText.string("history.remove"), Icons.Filled.Delete) { BernEngine.enjiRemoveHistory(played.key, window) }
        }
    }
}

/** The panels under the now-playing view: lyrics, comments and details. */
@Composable
fun Panels(window: BernWindowContext) {
    val enji = BernEngine.enji
    val draft = window.session(App_MainDraft::class.java)
    EnjiChoice("now.panel", BernText.string("now.panel"), App_Panel.entries, enji.panel, { it.name }, { it.bernLabel }) {
        BernEngine.enjiTogglePanel(it, window)
    }
    if (!enji.panelOpen) return
    when (enji.panel) {
        App_Panel.Lyrics -> {
            EnjiSwitch("lyrics.translation", BernText.string("lyrics.translation"), enji.showTranslation) { BernEngine.enjiSetShowTranslation(it, window) }
            EnjiSwitch("lyrics.browse", BernText.string("lyrics.browse"), enji.browsing) {
                draft.browsing = it
                BernEngine.enjiBrowseLyrics(it, window)
            }
            // While not browsing, the line the engine names is scrolled into view as the song moves on.
            val follow = remember { BringIntoViewRequester() }
            LaunchedEffect(enji.scrollTick) { if (!enji.browsing) follow.bringIntoView() }
            enji.lyrics.forEachIndexed { i, line ->
                val text = if (enji.showTranslation && line.translated) "${line.text}\n${line.translation}" else line.text
                Box(Modifier.blur(line.blur.dp).let { if (i.toLong() == enji.scrollTo) it.bringIntoViewRequester(follow) else it }) {
                    EnjiButton(if (line.current) "lyric.current" else "lyric.${line.key}", text, plain = true) {
                        draft.line = line.key
                        BernEngine.enjiSeekLine(line.key, window)
                    }
                }
            }
        }
        App_Panel.Comments -> {
            Text(BernText.format("comments.total", listOf(enji.commentsTotal.toString())), modifier = Modifier.testTag("comments.total"))
            for (comment in enji.comments) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Avatar(comment.avatar, comment.user, "comment.${comment.id}.avatar", 32.dp)
                    Column(Modifier.testTag("comment.${comment.id}")) {
                        Text("${comment.user} · ${comment.time} · ♥ ${comment.likes}", style = MaterialTheme.typography.bodySmall)
                        Text(comment.content)
                    }
                }
            }
            if (enji.commentsMore) EnjiButton("comments.more", BernText.string("comments.more"), enabled = !enji.commentsLoading, plain = true) {
                BernEngine.enjiMoreComments(window)
            }
        }
        App_Panel.Details -> {
            EnjiSwitch("details.online", BernText.string("details.online"), enji.onlineInfo) { BernEngine.enjiSetOnlineInfo(it, window) }
            if (enji.detailsLoading) LinearProgressIndicator(Modifier.testTag("details.loading"))
            enji.details?.let { details ->
                Cover(details.albumCover, details.album, "details.album_cover", Modifier.size(96.dp))
                Text(details.album, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("details.album"))
                Text("${details.released} · ${details.company}", style = MaterialTheme.typography.bodySmall)
                Text(details.albumDescription)
                Avatar(details.artistPicture, details.artist, "details.artist_picture", 64.dp)
                Text(details.artist, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("details.artist"))
                Text(details.artistDescription)
            }
        }
    }
}

/** How the now-playing view looks, and the lyrics on the desktop. */
@Composable
fun LyricsSettings(window: BernWindowContext) {
    val enji = BernEngine.enji
    val context = LocalContext.current
    EnjiSwitch("settings.cover_lyrics", BernText.string("settings.cover_lyrics"), enji.coverLyrics) { BernEngine.enjiSetCoverLyrics(it, window) }
    EnjiSwitch("settings.backdrop", BernText.string("settings.backdrop"), enji.backdrop) { BernEngine.enjiSetBackdrop(it, window) }
    EnjiSwitch("settings.show_format", BernText.string("settings.show_format"), enji.showFormat) { BernEngine.enjiSetShowFormat(it, window) }
    if (!enji.desktopLyricsSupported) return
    EnjiSwitch("settings.desktop_lyrics", BernText.string("settings.desktop_lyrics"), enji.desktopLyrics) {
        // Without the permission to draw over other apps, the system is asked for it first.
        if (it && !BernOverlay.allowed(context)) BernOverlay.ask(context)
        BernEngine.enjiSetDesktopLyrics(it, window)
    }
    EnjiSwitch("settings.desktop_lyrics_locked", BernText.string("settings.desktop_lyrics_locked"), enji.desktopLyricsLocked) {
        BernEngine.enjiSetDesktopLyricsLocked(it, window)
    }
}
