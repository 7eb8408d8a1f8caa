/*
 * Checks that a song downloaded from a playlist row or from the now-playing screen is listed,
 * saved as a file and marked as downloaded. Each test starts with a new player, signs in as the
 * second phone account and opens playlist 504 in its default order. downloaded waits for the entry
 * to appear and reach a progress of exactly 1.0, then finds the file by name in the phone folder.
 */
package com.jalralix.enji

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read gets the engine's current enji state.
     */
    private val enji get() = BernEngine.enji

    @Before
    fun aPlaylistIsOpen() {
        // The player has to be replaced before any test here plays.
        freshPlayer()
        signedIn(compose, "13800000002", "tomo-pass")
        openPlaylist(compose, 504)
    }

    /** The download of [id] is listed, runs to its end, and leaves the file in the phone's music folder. */
    private fun downloaded(id: Long, name: String) {
        compose.waitFor { enji.downloads.any { it.id == id } }
        // Completion is matched as exactly 1.0, not as near 1.
        compose.waitFor { enji.downloads.first { it.id == id }.progress == 1.0 }
        // The first file in the folder whose name contains the song's name is taken; with no such
        // file the call throws and the test fails.
        val file = File(enji.phoneFolder).listFiles()!!.first { it.name.contains(name) }
        // More than 100,000 bytes rules out an empty or cut-short file.
        assertTrue(file.length() > 100_000)
    }

    @Test
    fun aDownloadedSongIsListedSavedAndMarked() {
        compose.click("song.playlist.0.more")
        compose.click("song.playlist.0.download")
        // Song 104, Night Ferry, is the first song of playlist 504.
        downloaded(104, "Night Ferry")
        compose.waitFor { enji.openedSongs[0].downloaded }
        // It plays from the file now.
        compose.click("song.playlist.0")
        // The player's address starting with the phone folder shows the song is read from the
        // saved file.
        compose.waitFor { BernCore.running!!.media.players[EnjiPlayer.PLAYER]?.url?.startsWith(enji.phoneFolder) == true }
        BernEngine.enjiToggle()
    }

    @Test
    fun theCurrentSongDownloadsTheSameWay() {
        compose.click("song.playlist.2")
        // Playback is toggled right after it starts, so the song is paused while the now-playing
        // screen opens.
        BernEngine.enjiToggle()
        compose.click("now.open")
        // Under Robolectric the song may have ended and the next begun: whichever is current.
        val current = enji.current!!
        compose.click("now.download")
        downloaded(current.id, current.name)
        // Both the current song and its entry in the opened playlist have to be marked.
        compose.waitFor { enji.current?.downloaded == true }
        assertEquals(true, enji.openedSongs.first { it.id == current.id }.downloaded)
        compose.click("now.close")
    }
}
