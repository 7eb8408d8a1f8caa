/*
 * Checks the Local shelf, which lists songs read from folders of audio files. The wav and mp3
 * helpers write short silent files into a temp folder, with known tags and lengths, so names and
 * durations can be asserted exactly. Setup removes every folder the engine knows and waits for the
 * shelf to empty; addFolder then hands a file URL to the local.folder control, as a file picker
 * would. Scans and matching run in the background, so tests wait for the scanning and autoMatching
 * flags to clear. A positive id marks a song matched online, and a negative id marks one known
 * only from its file.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

@RunWith(AndroidJUnit4::class)
class LocalTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val enji get() = BernEngine.enji
    /**
     * JUnit makes a new instance for each test, so every test writes into its own empty temp
     * folder.
     */
    private val folder: File = Files.createTempDirectory("enji-music").toFile()

    /** Writes a WAV file of silence, [seconds] long, with its title, artist and album as INFO tags. */
    private fun wav(name: String, title: String, artist: String, seconds: Int) {
        val out = ByteArrayOutputStream()
        // Little-endian: the lowest byte is written first, so le(16, 4) gives 16, 0, 0, 0.
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v ushr (8 * it) and 0xFF) }
        // The size counts the text and its closing zero, and a pad byte follows when that size is
        // odd, because RIFF keeps chunks at even lengths; a four-letter text gives size 5 and six
        // bytes written.
        fun chunk(id: String, text: String) { out.write(id.toByteArray()); le(text.length + 1, 4); out.write(text.toByteArray()); out.write(0); if (text.length % 2 == 0) out.write(0) }
        // chunk writes into out, and o is that same stream, so out is emptied, the three entries
        // are written to it, and they are then copied into info.
        val info = ByteArrayOutputStream().also { i -> val o = out; out.reset(); chunk("INAM", title); chunk("IART", artist); chunk("IPRD", "Home tapes"); i.write(o.toByteArray()) }.toByteArray()
        out.reset()
        val rate = 8000
        // The RIFF size counts everything after it: 4 for WAVE, 24 for the fmt chunk, 8 and 4 for
        // the LIST header and INFO, the entries, 8 for the data header, and one byte per sample;
        // 60 seconds give 480000 samples.
        out.write("RIFF".toByteArray()); le(4 + 24 + 8 + 4 + info.size + 8 + rate * seconds, 4); out.write("WAVE".toByteArray())
        // PCM, mono, 8000 samples a second, one byte per sample, so the byte rate equals the
        // sample rate and each block is one byte.
        out.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
        out.write("LIST".toByteArray()); le(4 + info.size, 4); out.write("INFO".toByteArray()); out.write(info)
        // 8-bit WAV samples are unsigned; -128 is the byte 0x80, their midpoint, so the data is
        // silence.
        out.write("data".toByteArray()); le(rate * seconds, 4); out.write(ByteArray(rate * seconds) { -128 })
        File(folder, name).writeBytes(out.toByteArray())
    }

    @Before
    fun onTheLocalShelf() {
        signedIn(compose, "13800000001", "mira-pass")
        enji.folders.forEach { BernEngine.enjiRemoveFolder(it.key) }
        compose.click("page.library")
        compose.click("library.shelf.Local")
        compose.waitFor { enji.folders.isEmpty() && enji.local.isEmpty() }
    }

    /**
     * The default is the temp folder as a file URL ending in a slash; a path that doesn't exist
     * can be passed instead.
     */
    private fun addFolder(path: String = "file://${folder.path}/") = BernHost.controls.find("local.folder").actions.setFile!!(path)

    @Test
    fun anAddedFolderListsItsSongsAndRemovingItEmptiesTheList() {
        wav("a.wav", "Kitchen Radio", "Mira", 60)
        wav("b.wav", "Delta Song", "Nine Rivers", 30)
        addFolder()
        // Waits until both songs are listed, automatic matching has finished, and at least one
        // song has been linked.
        compose.waitFor { enji.local.size == 2 && !enji.autoMatching && enji.local.any { it.id > 0 } }
        assertEquals(listOf("Kitchen Radio", "Delta Song"), enji.local.map { it.name })
        assertEquals(listOf("1:00", "0:30"), enji.local.map { it.duration })
        assertEquals(2L, enji.localCount)
        // 90 seconds in all count as one minute.
        assertEquals(1L, enji.localMinutes)
        assertEquals(2L, enji.folders.single().count)
        compose.show("song.local.0").assertTextEquals("Kitchen Radio")
        // The new song by an online artist was matched on its own.
        assertEquals(109L, enji.local[1].id)
        compose.click("folder.${enji.folders.single().key}.remove")
        compose.waitFor { enji.local.isEmpty() }
        assertTrue(enji.folders.isEmpty())
    }

    @Test
    fun aRescanFindsAFileAddedSince() {
        wav("a.wav", "Kitchen Radio", "Mira", 20)
        addFolder()
        compose.waitFor { enji.local.size == 1 && !enji.scanning }
        wav("c.wav", "Porch Light", "Mira", 20)
        // The rescan picks up c.wav, which was written after the first scan, and lists it after
        // a.wav.
        compose.click("local.rescan")
        compose.waitFor { enji.local.size == 2 && !enji.scanning }
        assertEquals("Porch Light", enji.local[1].name)
    }

    @Test
    fun anUnreadableFolderIsRefused() {
        addFolder("file:///no/such/folder/")
        compose.waitFor { enji.folderRefused }
        compose.show("local.refused").assertIsDisplayed()
        assertTrue(enji.folders.isEmpty())
    }

    @Test
    fun aLocalSongPlaysFromItsFile() {
        wav("a.wav", "Kitchen Radio", "Mira", 20)
        addFolder()
        compose.waitFor { enji.local.size == 1 && !enji.scanning }
        freshPlayer()
        compose.click("song.local.0")
        // The player gets the plain file path, not the file URL the folder was added with.
        compose.waitFor { BernCore.running!!.media.players[EnjiPlayer.PLAYER]?.url == File(folder, "a.wav").path }
        assertEquals("Kitchen Radio", enji.current?.name)
        // Pauses the song so it does not keep playing into the next test.
        BernEngine.enjiToggle()
    }

    @Test
    fun matchingLinksASongToTheChosenOnlineOneAndUnmatchingUndoesIt() {
        wav("a.wav", "Umbrella (home demo)", "Mira", 20)
        addFolder()
        compose.waitFor { enji.local.size == 1 && !enji.scanning && !enji.autoMatching }
        compose.click("song.local.0.more")
        compose.click("song.local.0.match")
        compose.type("match.words", "umbrella")
        compose.click("match.search")
        compose.waitFor { enji.hasMatchCandidates }
        compose.click("match.106")
        // Choosing candidate 106 gives the local song that id and its album, and clears matching.
        compose.waitFor { enji.local[0].id == 106L && enji.matching == null }
        assertEquals(23L, enji.local[0].albumId)
        compose.click("song.local.0.more")
        compose.click("song.local.0.match")
        compose.click("match.unmatch")
        // Unmatching gives the song a negative id again.
        compose.waitFor { enji.local[0].id < 0 }
    }

    /**
     * Writes an MP3 file: an ID3v2.4 tag with its title, artist and album, then [frames] silent
     * MPEG-1 Layer III frames (32 kbit/s, 32 kHz, mono: 144 bytes and 36 ms each).
     */
    private fun mp3(name: String, title: String, artist: String, frames: Int) {
        val tag = ByteArrayOutputStream()
        for ((id, text) in listOf("TIT2" to title, "TPE1" to artist, "TALB" to "Home tapes")) {
            // Each frame is its id, then seven header bytes whose fourth holds the text length
            // plus one, then the text; that size sits in a single byte, so texts stay short.
            tag.write(id.toByteArray()); tag.write(byteArrayOf(0, 0, 0, (text.length + 1).toByte(), 0, 0, 0)); tag.write(text.toByteArray())
        }
        val out = ByteArrayOutputStream()
        // The tag size is set from tag.size() in one byte; with the Night Ferry file the three
        // frames come to 22 + 21 + 21 = 64 bytes.
        out.write("ID3".toByteArray()); out.write(byteArrayOf(4, 0, 0, 0, 0, 0, tag.size().toByte())); tag.writeTo(out)
        // Each frame is four header bytes plus 140 zero bytes, the 144 bytes per frame given
        // above.
        repeat(frames) { out.write(byteArrayOf(-1, -5, 0x18, -64)); out.write(ByteArray(140)) }
        File(folder, name).writeBytes(out.toByteArray())
    }

    @Test
    fun anMp3ListsItsTagsAndLength() {
        mp3("c.mp3", "Night Ferry", "Porch Band", 140)
        addFolder()
        compose.waitFor { enji.local.size == 1 && !enji.scanning }
        val song = enji.local.single()
        // 140 frames of 36 ms last 5.04 seconds, which is listed as 0:05.
        assertEquals(listOf("Night Ferry", "Porch Band", "Home tapes", "0:05"), listOf(song.name, song.artists, song.album, song.duration))
    }

    @Test
    fun aLocalSongStartsUnlikedAfterALikedOne() {
        freshPlayer()
        wav("a.wav", "Kitchen Radio", "Mira", 20)
        addFolder()
        compose.waitFor { enji.local.size == 1 && !enji.scanning }
        BernEngine.enjiPlayPlaylist(501)
        compose.waitFor { enji.currentLiked }
        compose.click("song.local.0")
        assertEquals("Kitchen Radio", enji.current?.name)
        // Switching to a local song clears the liked mark instead of keeping the one from playlist
        // 501.
        assertFalse(enji.currentLiked)
        BernEngine.enjiToggle()
    }
}
