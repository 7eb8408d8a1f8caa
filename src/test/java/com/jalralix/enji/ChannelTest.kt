/*
 * Talks to the control channel over a raw TCP socket, one JSON request per line and one JSON
 * answer per line. send writes a request, then reads the answer byte by byte; while nothing has
 * arrived it idles Robolectric's main looper, which does not run on its own. Each step of the test
 * checks both the answer and the screen it changed, so the UI and the channel are kept in step.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.net.Socket

@RunWith(AndroidJUnit4::class)
class ChannelTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Sends one request over the channel and idles the main looper until its answer arrives. */
    private fun send(socket: Socket, request: String): JSONObject {
        socket.getOutputStream().write((request + "\n").toByteArray())
        val input = socket.getInputStream()
        val line = StringBuilder()
        while (true) {
            // With no byte ready, the main looper runs its queued work and the thread sleeps 5 ms
            // before looking again.
            if (input.available() == 0) { ShadowLooper.idleMainLooper(); Thread.sleep(5); continue }
            val c = input.read()
            if (c == '\n'.code) break
            line.append(c.toChar())
        }
        compose.waitForIdle()
        // Each byte was appended as one char, so encoding the text as ISO-8859-1 restores the raw
        // bytes and decoding them as UTF-8 rebuilds multi-byte characters: the three bytes of 设
        // become one char again.
        return JSONObject(String(line.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
    }

    @Test
    fun channelDrivesTheControls() {
        compose.waitForIdle()
        // The channel's address has the form host:port.
        val (host, port) = BernHost.channel.split(":")
        Socket(host, port.toInt()).use { socket ->
            val controls = send(socket, """{"id":1,"verb":"ui.inspect"}""").getJSONArray("result")
            val targets = (0 until controls.length()).map { controls.getJSONObject(it).getString("target") }
            assertTrue(targets.containsAll(listOf("page.home", "page.library", "page.settings")))

            val activated = send(socket, """{"id":2,"verb":"ui.activate","target":"page.settings"}""")
            // The answer echoes the request's id.
            assertEquals(2, activated.getInt("id"))
            assertTrue(activated.getBoolean("ok"))
            compose.onNodeWithTag("page.title").assertTextEquals(App_Page.Settings.bernLabel)

            // A request without an id is still answered.
            assertTrue(send(socket, """{"verb":"language.set","value":"zh-Hans"}""").getBoolean("ok"))
            compose.onNodeWithTag("page.title").assertTextEquals("设置")
            assertTrue(send(socket, """{"verb":"language.set","value":"en"}""").getBoolean("ok"))
            compose.onNodeWithTag("page.title").assertTextEquals("Settings")
            // A language the app lacks is refused with a code, not applied.
            val unsupported = send(socket, """{"verb":"language.set","value":"fr"}""")
            assertEquals("unsupported_language", unsupported.getString("code"))

            val missing = send(socket, """{"verb":"ui.activate","target":"page.nowhere"}""")
            assertFalse(missing.getBoolean("ok"))
            assertEquals("target_not_found", missing.getString("code"))
            // A line that isn't JSON gets an error answer and leaves the connection open for the
            // next request.
            assertEquals("invalid_request", send(socket, "not json").getString("code"))
            val windows = send(socket, """{"verb":"window.list"}""").getJSONArray("result")
            assertEquals("main", windows.getJSONObject(0).getString("window"))
        }
    }
}
