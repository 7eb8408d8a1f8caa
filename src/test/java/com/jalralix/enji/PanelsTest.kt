/*
 * Tests the now-playing panels for lyrics, comments and details, the backdrop, and the desktop
 * lyrics window. Setup plays the first song of playlist 502, pauses it at once and waits until its
 * duration and lyrics are known, then opens the now-playing view. Seeks go through the now.seek
 * control as a fraction of the song. The overlay's views are found by walking every window that
 * Robolectric's window manager holds.
 */
package com.jalralix.enji

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class PanelsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every use; it throws if no engine is running or there is no player.
     */
    private val player get() = BernCore.running!!.media.players[EnjiPlayer.PLAYER]!!
    private val enji get() = BernEngine.enji

    @Before
    fun aSongIsPlaying() {
        freshPlayer()
        signedIn(compose, "13800000001", "mira-pass")
        openPlaylist(compose, 502)
        compose.click("song.playlist.0")
        BernEngine.enjiToggle()
        // The seeks below are fractions of the duration, so the duration must be known first.
        compose.waitFor { !enji.playing && player.duration != null && enji.hasLyrics }
        compose.click("now.open")
    }

    @Test
    fun theLyricsFollowThePositionAndALineSeeksThePlayer() {
        BernEngine.enjiShowPanel(App_Panel.Lyrics)
        BernHost.controls.find("now.seek").actions.setNumber!!(0.5)
        compose.waitFor { enji.line == 6L }
        assertEquals("Umbrella, line 7", enji.lyricNow)
        assertEquals("Umbrella, line 8", enji.lyricNext)
        // The current line shows its text and its translation as two lines.
        compose.show("lyric.current").assertTextEquals("Umbrella, line 7\nUmbrella，第 7 行")
        compose.click("lyric.2")
        // Tapping line index 2 seeks the player to that line's start, 24000 ms.
        compose.waitFor { player.position == 24_000L && enji.line == 2L }
        compose.click("now.close")
    }

    @Test
    fun commentsLoadAndMoreLoadsTheNextPage() {
        BernEngine.enjiShowPanel(App_Panel.Comments)
        compose.waitFor { enji.comments.size == 10 }
        assertEquals(25L, enji.commentsTotal)
        compose.click("comments.more")
        // More adds the next ten of the 25 comments after the first ten rather than replacing
        // them.
        compose.waitFor { enji.comments.size == 20 }
        assertEquals("Comment 11 on Umbrella", enji.comments[10].content)
        compose.click("now.close")
    }

    @Test
    fun detailsShowTheAlbumAndArtist() {
        BernEngine.enjiShowPanel(App_Panel.Details)
        compose.waitFor { enji.details != null }
        compose.show("details.album").assertTextEquals("Wet Pavements")
        compose.show("details.artist").assertTextEquals("Kestrel Park")
        compose.click("now.close")
    }

    private fun overlay(): List<View> {
        val windows = compose.activity.getSystemService(WindowManager::class.java)
        // A depth-first list of a view followed by every view below it.
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return Shadow.extract<ShadowWindowManagerImpl>(windows).views.flatMap(::all)
    }

    @Test
    fun theDesktopLyricsShowTheLineAndTheirButtonsAct() {
        // Grants the overlay permission so the lyrics window can be added.
        ShadowSettings.setCanDrawOverlays(true)
        compose.click("now.close")
        BernEngine.enjiClosePlaylist()
        compose.click("page.settings")
        compose.switch("settings.desktop_lyrics", true)
        compose.waitFor { overlay().any { it is TextView && it.text == enji.lyricNow } }
        // A tap on the lyrics shows their buttons.
        val root = overlay().first { it is TextView && it.text == enji.lyricNow }.parent as View
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down followed by an up at the same point, sent to the text's parent, makes a tap.
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        // After the tap, the buttons appear as ImageViews, found by their content description.
        compose.waitFor { overlay().any { it is ImageView && it.contentDescription == "play.fill" } }
        overlay().first { it is ImageView && it.contentDescription == "play.fill" }.performClick()
        compose.waitFor { enji.playing }
        BernEngine.enjiToggle()
        overlay().first { it is ImageView && it.contentDescription == "lock.open.fill" }.performClick()
        compose.waitFor { enji.desktopLyricsLocked }
        compose.switch("settings.desktop_lyrics", false)
        compose.waitFor { overlay().none { it is TextView && it.text == enji.lyricNow } }
        // Unlocks again so the locked setting doesn't carry into other tests.
        BernEngine.enjiSetDesktopLyricsLocked(false)
    }

    @Test
    fun theBackdropIsThereOnlyWhileItIsOn() {
        BernEngine.enjiSetBackdrop(true)
        compose.waitFor { enji.backdrop }
        compose.onNodeWithTag("now.backdrop").assertExists()
        BernEngine.enjiSetBackdrop(false)
        compose.waitFor { !enji.backdrop }
        compose.onNodeWithTag("now.backdrop").assertDoesNotExist()
    }

    @Test
    fun theLyricsPanelScrollsTheCurrentLineIntoView() {
        BernEngine.enjiShowPanel(App_Panel.Lyrics)
        BernHost.controls.find("now.seek").actions.setNumber!!(0.95)
        // A seek to 0.95 of the song lands on the last line.
        compose.waitFor { enji.line == enji.lyrics.size - 1L }
        // Displayed rather than merely present: the panel must have scrolled the line into view.
        compose.onNodeWithTag("lyric.current").assertIsDisplayed()
        compose.click("now.close")
    }
}
