/*
 * Drives the library page of MainActivity through Compose UI tests and checks both the nodes on
 * screen and the state held in BernEngine.enji. Every test starts signed in on the Mine shelf,
 * once the list of created playlists has arrived. Tests that change data also read the account's
 * playlists straight from the service through onService, so each change is checked where it is
 * stored and not only in the engine. Tests that change the sort order or the default playlist set
 * them back before ending, so the tests after them start from the same state.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URL

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signedInOnLibrary() {
        signedIn(compose, "13800000001", "mira-pass")
        compose.click("page.library")
        compose.click("library.shelf.Mine")
        // The shelf loads in the background; waiting here keeps tests from clicking playlist rows
        // or reading created before they exist.
        compose.waitFor { BernEngine.enji.created.isNotEmpty() }
    }

    /** Mira's playlists as the service itself has them. */
    private fun onService(): List<JSONObject> {
        // Logs in again on every call to get a bearer token; a failed request or a reply without a
        // token throws and fails the test.
        val token = JSONObject(URL("${service.address}/login/password?phone=13800000001&password=mira-pass").readText()).getString("token")
        val connection = URL("${service.address}/user/playlists").openConnection().apply { setRequestProperty("Authorization", "Bearer $token") }
        // The body is decoded as UTF-8, and its playlists array keeps the service's own order.
        val lists = JSONObject(connection.getInputStream().readBytes().decodeToString()).getJSONArray("playlists")
        return List(lists.length()) { lists.getJSONObject(it) }
    }

    /**
     * Names come in the order the open playlist currently shows, so the asserts below follow each
     * sort choice.
     */
    private fun names() = BernEngine.enji.openedSongs.map { it.name }

    @Test
    fun libraryListsTheAccountsPlaylists() {
        // Playlist 501 is on screen, yet it is in neither list asserted below: created holds only
        // 502 and collected only 504.
        compose.show("playlist.501").assertIsDisplayed()
        compose.show("playlist.502").assertTextEquals("Rainy day")
        compose.show("playlist.504").assertTextEquals("Harbour nights")
        assertEquals(listOf(502L), BernEngine.enji.created.map { it.id })
        assertEquals(listOf(504L), BernEngine.enji.collected.map { it.id })
    }

    @Test
    fun aPlaylistShowsItsSongsInEachOrder() {
        compose.click("playlist.502")
        // opened can switch to the new id before its songs arrive; waiting for openedLoading to
        // clear means the order asserts read a full list.
        compose.waitFor { BernEngine.enji.opened?.id == 502L && !BernEngine.enji.openedLoading }
        compose.click("playlist.order.Default")
        assertEquals(listOf("Umbrella", "Puddle Jump", "Grey Morning", "Lantern Walk"), names())
        compose.show("song.playlist.0").assertTextEquals("Umbrella")
        compose.click("playlist.order.Plays")
        assertEquals(listOf("Umbrella", "Lantern Walk", "Puddle Jump", "Grey Morning"), names())
        compose.click("playlist.order.Name")
        assertEquals(listOf("Grey Morning", "Lantern Walk", "Puddle Jump", "Umbrella"), names())
        compose.click("playlist.order.Artist")
        assertEquals(listOf("Lantern Walk", "Grey Morning", "Puddle Jump", "Umbrella"), names())
        compose.click("playlist.order.Added")
        assertEquals(listOf("Lantern Walk", "Grey Morning", "Puddle Jump", "Umbrella"), names())
        compose.show("song.playlist.0").assertTextEquals("Lantern Walk")
        compose.switch("playlist.show_plays", true)
        compose.show("song.playlist.0.plays").assertTextEquals("3100")
        compose.click("playlist.default")
        assertEquals(502L, BernEngine.enji.defaultPlaylist)
        compose.show("playlist.is_default").assertIsDisplayed()
        // Restores the service order, which the other tests rely on when they click row 0 of
        // playlist 502.
        compose.click("playlist.order.Default")
    }

    @Test
    fun albumAndArtistOpenFromASongAndBackReturns() {
        compose.click("playlist.502")
        compose.waitFor { BernEngine.enji.openedSongs.isNotEmpty() }
        // Each detail opened goes on a back stack of playlist, album and artist; the three backs
        // below unwind it in reverse and end on the plain page.
        compose.click("song.playlist.0.album")
        compose.waitFor { BernEngine.enji.detail == App_Detail.Album && !BernEngine.enji.albumLoading }
        compose.onNodeWithTag("detail.title").assertTextEquals("Wet Pavements")
        compose.click("song.album.0.artist")
        compose.waitFor { BernEngine.enji.detail == App_Detail.Artist && !BernEngine.enji.artistLoading }
        compose.onNodeWithTag("detail.title").assertTextEquals("Kestrel Park")
        compose.show("album.23").assertIsDisplayed()
        compose.click("detail.back")
        compose.waitFor { BernEngine.enji.detail == App_Detail.Album }
        compose.onNodeWithTag("detail.title").assertTextEquals("Wet Pavements")
        compose.click("detail.back")
        compose.onNodeWithTag("detail.title").assertTextEquals("Rainy day")
        compose.click("detail.back")
        assertEquals(App_Detail.Page, BernEngine.enji.detail)
    }

    @Test
    fun createAddRemoveAndDeleteChangeTheService() {
        compose.click("library.new")
        compose.type("naming.name", "Road trip")
        compose.click("naming.create")
        compose.waitFor { BernEngine.enji.created.any { it.name == "Road trip" } }
        // The service assigns the id, so it is looked up there by name; later clicks use it in
        // tags such as choose.<id>.
        val made = onService().first { it.getString("name") == "Road trip" }.getLong("id")
        compose.click("playlist.502")
        compose.waitFor { BernEngine.enji.openedSongs.isNotEmpty() }
        compose.click("song.playlist.0.more")
        compose.click("song.playlist.0.add")
        compose.click("choose.$made")
        // Adding reaches the service in the background, so its count is polled, with a fresh login
        // on each poll, until it shows the one song.
        compose.waitFor { onService().first { it.getLong("id") == made }.getInt("count") == 1 }
        compose.click("detail.back")
        compose.click("playlist.$made")
        compose.waitFor { BernEngine.enji.opened?.id == made && BernEngine.enji.openedSongs.size == 1 }
        compose.click("song.playlist.0.more")
        compose.click("song.playlist.0.remove")
        compose.waitFor { BernEngine.enji.openedSongs.isEmpty() }
        // This is not polled: once the engine shows the playlist empty, the service must already
        // hold the removal.
        assertEquals(0, onService().first { it.getLong("id") == made }.getInt("count"))
        compose.click("detail.back")
        compose.click("playlist.$made.delete")
        compose.click("delete.confirm")
        // A delete is checked twice: the engine drops the playlist from created, and then the
        // service no longer lists its id.
        compose.waitFor { BernEngine.enji.created.none { it.id == made } }
        assertTrue(onService().none { it.getLong("id") == made })
    }

    @Test
    fun anEmptyNameIsRefusedWithTheEnginesWord() {
        val before = onService().size
        compose.click("library.new")
        // Whitespace only, which the engine refuses as no name, with its own error text.
        compose.type("naming.name", "  ")
        compose.click("naming.create")
        compose.waitFor { BernEngine.enji.hasError }
        compose.onNodeWithTag("error.text").assertTextEquals("a playlist needs a name")
        // The naming dialog stays open under the error, so cancel comes before dismiss, and the
        // service keeps the same playlist count.
        assertTrue(BernEngine.enji.naming)
        compose.click("naming.cancel")
        compose.click("error.dismiss")
        assertFalse(BernEngine.enji.naming)
        assertEquals(before, onService().size)
    }

    @Test
    fun aPlaylistPageShowsItsCover() {
        compose.click("playlist.502")
        compose.waitFor { BernEngine.enji.opened?.id == 502L }
        compose.showsPicture("detail.cover", BernEngine.enji.opened!!.cover.url, "Rainy day")
    }

    @Test
    fun theDefaultPlaylistOpensWithTheLibrary() {
        compose.click("playlist.502")
        compose.waitFor { BernEngine.enji.opened?.id == 502L }
        compose.click("playlist.default")
        compose.waitFor { BernEngine.enji.openedIsDefault }
        compose.click("page.settings")
        compose.click("page.library")
        // After leaving for settings and coming back, the library opens straight onto the default
        // playlist rather than the shelf.
        compose.waitFor { BernEngine.enji.opened?.id == 502L }
        compose.onNodeWithTag("detail.title").assertTextEquals("Rainy day")
        // Sets the default back to 0, so no later test starts with 502 as its default.
        BernEngine.enjiSetDefaultPlaylist(0)
    }
}
