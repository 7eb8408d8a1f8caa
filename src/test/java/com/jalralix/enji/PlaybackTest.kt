/*
 * Tests playback through the engine's player: how a song's end moves on under each play mode,
 * pause, seek, volume and mute, likes saved on the service, queue edits, history, the
 * notification's button, the space key, and playing or shuffling a playlist. Under Robolectric the
 * audio may run ahead or stall, so the helpers repeat an action on a timer inside waitFor.
 * nearTheEnd seeks near the end every two seconds, and paused presses the toggle again every
 * second. Setup cycles the mode until RepeatAll and opens playlist 502, so every test starts from
 * the same mode and songs.
 */
package com.jalralix.enji

import android.view.KeyEvent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernCoreMedia
import dev.bern.runtime.BernHost
import dev.bern.runtime.BernMedia
import dev.bern.runtime.BernMediaPhase
import dev.bern.runtime.BernNowPlaying
import dev.bern.runtime.BernPlaybackService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val player get() = BernCore.running!!.media.players[EnjiPlayer.PLAYER]!!
    private val enji get() = BernEngine.enji

    @Before
    fun aPlaylistIsOpen() {
        freshPlayer()
        signedIn(compose, "13800000001", "mira-pass")
        // Each press is followed by a waitFor pass before the mode is read again.
        while (BernEngine.enji.mode != App_PlayMode.RepeatAll) { BernEngine.enjiNextMode(); compose.waitFor { true } }
        openPlaylist(compose, 502)
    }

    /** Starts song [index] of the open playlist, paused at once: under Robolectric audio runs ahead. */
    private fun startPaused(index: Int) {
        compose.click("song.playlist.$index")
        if (enji.playing) BernEngine.enjiToggle()
        // The player's URL holds /<id>- for the current song once that song has loaded, so this
        // waits for the right song and not just for a pause.
        compose.waitFor { !enji.playing && player.url?.contains("/${enji.current!!.id}-") == true }
    }

    /**
     * Waits for [done] while the song nears its end: under Robolectric the player now and then
     * stalls short of it, so the position is moved near the end again every two seconds.
     */
    private fun nearTheEnd(done: () -> Boolean) {
        // Starts at 0 so the first pass seeks at once.
        var nudged = 0L
        compose.waitFor {
            if (System.currentTimeMillis() - nudged > 2000) {
                nudged = System.currentTimeMillis()
                BernHost.controls.find("now.seek").actions.setNumber!!(0.98)
            }
            done()
        }
    }

    private fun mode(mode: App_PlayMode) {
        // Each click moves to the next mode, so it keeps clicking until the wanted one comes
        // round.
        while (enji.mode != mode) compose.click("now.mode")
    }

    @Test
    fun aPlayingSongIsCurrentAndItsEndMovesOnAsTheModeSays() {
        compose.click("song.playlist.0")
        assertEquals("Umbrella", enji.current?.name)
        assertTrue(enji.playing)
        compose.onNodeWithTag("now.title").assertTextEquals("Umbrella")
        compose.click("now.open")
        nearTheEnd { enji.current?.name != "Umbrella" }
        // In RepeatAll, the end of Umbrella moves on to Puddle Jump, the next song in the list.
        assertEquals("Puddle Jump", enji.current?.name)
        mode(App_PlayMode.RepeatOne)
        val song = enji.current!!.id
        val plays = enji.history.first { it.song.id == song }.plays
        // In RepeatOne, the end adds a play to the same song's history entry instead of moving on.
        nearTheEnd { enji.history.first { it.song.id == song }.plays > plays }
        assertEquals(song, enji.current?.id)
        mode(App_PlayMode.Shuffle)
        nearTheEnd { enji.current?.id != song }
        BernEngine.enjiToggle()
        // Back to RepeatAll, the mode every test starts from.
        mode(App_PlayMode.RepeatAll)
        compose.click("now.close")
    }

    /**
     * Pauses through the now-playing view. Robolectric's AudioTrack counts every frame written as
     * played, so a song may end as it is paused and the next one start: that one is paused again.
     */
    private fun paused() {
        var pressed = 0L
        compose.waitFor {
            if (enji.playing && System.currentTimeMillis() - pressed > 1000) {
                pressed = System.currentTimeMillis()
                compose.click("now.toggle")
            }
            // Done only when both the engine and the player have stopped playing.
            !enji.playing && player.phase != BernMediaPhase.Playing
        }
        // Also checks that the backend player is not set to resume.
        assertFalse(BernMedia.backend.player(EnjiPlayer.PLAYER).player.playWhenReady)
    }

    @Test
    fun pauseSeekVolumeAndMuteActOnThePlayer() {
        compose.click("song.playlist.1")
        compose.click("now.open")
        paused()
        compose.waitFor { player.duration != null }
        // The seek is reached when the player reports the position asked for; it is asked again
        // every two seconds, on whichever song is current, as the player under Robolectric stalls.
        val reported = ArrayList<Long>()
        // Records every position the player reports, so the exact seek target can be spotted.
        val listener = { p: BernCoreMedia.Player -> reported += p.position }
        BernCore.running!!.media.listeners += listener
        var asked = 0L
        var target = -1L
        compose.waitFor {
            if (System.currentTimeMillis() - asked > 2000 && player.duration != null) {
                asked = System.currentTimeMillis()
                // Each retry pauses again, because the song may have ended and another begun, and
                // it drops earlier reports so only those after this seek count; with a 180000 ms
                // song the target is 90000.
                paused()
                reported.clear()
                target = player.duration!! / 2
                BernHost.controls.find("now.seek").actions.setNumber!!(0.5)
            }
            target in reported
        }
        // Removed so the listener does not outlive the test.
        BernCore.running!!.media.listeners -= listener
        BernHost.controls.find("now.volume").actions.setNumber!!(0.4)
        compose.waitFor { player.volume == 0.4 }
        compose.click("now.mute")
        compose.waitFor { player.muted }
        // Muting sets the engine volume to 0, and unmuting brings back 0.4.
        assertEquals(0.0, enji.volume, 0.0)
        compose.click("now.mute")
        compose.waitFor { !player.muted && enji.volume == 0.4 }
        compose.click("now.close")
    }

    @Test
    fun likeChangesTheService() {
        startPaused(2)
        val song = enji.current!!.id
        // Reads playlist 501 from the service without a token and checks whether the current song
        // is in it.
        fun likedOnService() = JSONObject(URL("${service.address}/playlist?id=501").readText()).getJSONArray("songs").let { s ->
            (0 until s.length()).any { s.getJSONObject(it).getLong("id") == song }
        }
        assertFalse(likedOnService())
        BernEngine.enjiToggleLike()
        compose.waitFor { enji.currentLiked }
        assertTrue(likedOnService())
        BernEngine.enjiToggleLike()
        compose.waitFor { !enji.currentLiked }
        assertFalse(likedOnService())
    }

    @Test
    fun queueOperationsChangeTheQueue() {
        startPaused(0)
        fun queue() = enji.queue.map { it.name }
        assertEquals(listOf("Umbrella", "Puddle Jump", "Grey Morning", "Lantern Walk"), queue())
        compose.click("song.playlist.3.more")
        compose.click("song.playlist.3.next")
        compose.click("song.playlist.1.more")
        compose.click("song.playlist.1.queue")
        // next puts a copy of Lantern Walk right after the current song, and queue puts a copy of
        // Puddle Jump at the end; the earlier entries stay where they were.
        assertEquals(listOf("Umbrella", "Lantern Walk", "Puddle Jump", "Grey Morning", "Lantern Walk", "Puddle Jump"), queue())
        compose.click("now.open")
        compose.click("queue.1.remove")
        // Removing index 1 drops the copy that next added.
        assertEquals(listOf("Umbrella", "Puddle Jump", "Grey Morning", "Lantern Walk", "Puddle Jump"), queue())
        compose.click("queue.2")
        assertEquals("Grey Morning", enji.current?.name)
        // Tapping queue index 2 plays Grey Morning and moves queueAt there.
        assertEquals(2L, enji.queueAt)
        BernEngine.enjiToggle()
        compose.click("now.close")
    }

    @Test
    fun playsEnterTheHistoryWhichRemovesAndClears() {
        startPaused(0)
        startPaused(1)
        startPaused(0)
        // History is newest first: Umbrella, played twice, heads it and Puddle Jump follows.
        val top = enji.history.first()
        assertEquals("Umbrella", top.song.name)
        assertTrue(top.plays >= 2)
        assertEquals("Puddle Jump", enji.history[1].song.name)
        compose.click("detail.back")
        compose.click("library.shelf.History")
        compose.click("history.${top.key}.remove")
        // Removing one entry by its key takes effect at once, while clearing is waited for.
        assertTrue(enji.history.none { it.key == top.key })
        compose.click("history.clear")
        compose.waitFor { !enji.hasHistory }
        compose.click("library.shelf.Mine")
    }

    @Test
    fun theNotificationShowsTheSongAndItsButtonTogglesPlaying() {
        compose.click("song.playlist.3")
        compose.waitFor { BernNowPlaying.notification?.extras?.getString("android.title") == "Lantern Walk" }
        // The second action's PendingIntent holds a saved intent, which is delivered straight to
        // BernPlaybackService as a tap on the button would be.
        val pause = BernNowPlaying.notification!!.actions[1]
        val intent = shadowOf(pause.actionIntent).savedIntent
        Robolectric.buildService(BernPlaybackService::class.java, intent).create().startCommand(0, 1)
        compose.waitFor { !enji.playing }
        assertEquals("Lantern Walk", enji.current?.name)
    }

    @Test
    fun spaceTogglesPlaying() {
        startPaused(1)
        val space = { action: Int -> compose.activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_SPACE)) }
        // A key press is a down followed by an up.
        space(KeyEvent.ACTION_DOWN); space(KeyEvent.ACTION_UP)
        compose.waitFor { enji.playing }
        // Under Robolectric a song may end just as it is paused, and the next one start: space
        // is pressed again while something plays.
        var pressed = 0L
        compose.waitFor {
            if (enji.playing && System.currentTimeMillis() - pressed > 1000) {
                pressed = System.currentTimeMillis()
                space(KeyEvent.ACTION_DOWN); space(KeyEvent.ACTION_UP)
            }
            !enji.playing
        }
        assertNotEquals(null, enji.current)
    }

    @Test
    fun aPlaylistRowPlaysItAndShuffleShufflesAList() {
        // History is cleared so that history.last() below is the first song this test played.
        BernEngine.enjiClearHistory()
        compose.click("detail.back")
        // The row's play button plays the whole playlist without opening it.
        compose.click("playlist.502.play")
        compose.waitFor { enji.queue.size == 4 && enji.history.isNotEmpty() }
        assertEquals(listOf("Umbrella", "Puddle Jump", "Grey Morning", "Lantern Walk"), enji.queue.map { it.name })
        assertEquals("Umbrella", enji.history.last().song.name)
        openPlaylist(compose, 502)
        compose.click("songs.playlist.shuffle")
        // Shuffle sets the mode and queues the opened songs, in the same list and order, starting
        // on one of them.
        compose.waitFor { enji.mode == App_PlayMode.Shuffle && enji.current != null && enji.queue == enji.openedSongs }
        assertTrue(enji.current in enji.openedSongs)
        // Pauses so the song doesn't play into the next test.
        BernEngine.enjiToggle()
    }
}
