/*
 * Tests the app shell around MainActivity: that the main window attaches to the running BernCore
 * and can switch pages, that commands sent through BernHost report back through their reply
 * callbacks, and that a page tab leaves an open playlist. Each test waits for Compose to go idle,
 * or uses sign-in and playlist helpers, before it reads engine state.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernHost
import dev.bern.runtime.BernWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainWindowAttachesAndMovesBetweenPages() {
        // Lets the activity finish its first composition so BernCore.running is set before it is
        // read.
        compose.waitForIdle()
        val core = BernCore.running!!
        // The window attached: the engine has its facts, and its controls carry the window id.
        assertEquals(3, core.facts[0])
        // Checks the registered control itself, not its on-screen node, so the window id it was
        // tagged with can be compared.
        assertTrue(BernHost.controls.all.any { it.target == "page.library" && it.window == "main" })
        compose.onNodeWithTag("page.library").performClick()
        compose.waitForIdle()
        // The session read back must match, byte for byte, a BernWriter holding App_Page.Library's
        // encoding.
        assertArrayEquals(BernWriter().apply { App_Page.Library.encode(this) }.bytes(), core.session(0, 0, 0))
        compose.onNodeWithTag("page.title").assertTextEquals(App_Page.Library.bernLabel).assertIsDisplayed()
    }

    @Test
    fun commandGetsItsReply() {
        compose.waitForIdle()
        val replies = mutableListOf<BernCommandFailure?>()
        // enjiRefresh's own number, then enjiSetSignInWay with a way that doesn't exist.
        BernHost.dispatch(1, null, {}) { replies += it }
        BernHost.dispatch(4, null, { it.u32(99) }) { replies += it }
        BernEngine.enjiSetSignInWay(App_SignInWay.Email, bernCompletion = { replies += it })
        // Runs the replies queued on the main looper, so the callbacks have fired before replies
        // is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(2, replies.size)
        assertEquals(null, replies[0])
        assertEquals("invalid_params", replies[1]?.code)
        assertEquals(App_SignInWay.Email, BernEngine.enji.signInWay)
    }

    @Test
    fun aTabLeavesTheOpenPlaylistForItsPage() {
        signedIn(compose, "13800000001", "mira-pass")
        openPlaylist(compose, 502)
        compose.click("page.settings")
        // Clicking a tab drops the open playlist, leaving the detail on Page.
        assertEquals(App_Detail.Page, BernEngine.enji.detail)
        compose.onNodeWithTag("page.title").assertTextEquals(App_Page.Settings.bernLabel)
        compose.show("settings.backdrop").assertIsDisplayed()
    }
}
