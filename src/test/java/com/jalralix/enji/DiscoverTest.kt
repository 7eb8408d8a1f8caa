/*
 * Covers the online pages: home recommendations, charts and search in each kind, plus what happens
 * when the online switch or a module is turned off. Before each test the engine is signed in with
 * a phone and password and the online switch is on. Every check waits on engine state (recommend,
 * charts, search, modules) before it reads the screen. The last test runs with wide-screen
 * qualifiers, where the page the shell falls back to differs from the one on a phone.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class DiscoverTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun signedInAndOnline() {
        signedIn(compose, "13800000001", "mira-pass")
        // The switch is set through the engine only when it is off, and the wait covers the change
        // landing.
        if (!BernEngine.enji.netease) BernEngine.enjiSetNetease(true)
        compose.waitFor { BernEngine.enji.netease }
    }

    private fun search(kind: App_SearchKind, words: String) {
        compose.click("search.kind.${kind.name}")
        compose.type("search.query", words)
        compose.click("search.submit")
        // Matching the searched words as well as searching being false keeps a finished earlier
        // search from ending the wait.
        compose.waitFor { BernEngine.search.searched == words && !BernEngine.search.searching }
    }

    @Test
    fun homeShowsTheDailySongsAndPicks() {
        compose.click("page.home")
        compose.waitFor { BernEngine.recommend.hasDaily && BernEngine.recommend.picks.isNotEmpty() }
        compose.show("song.daily.0").assertTextEquals("Night Ferry")
        // Pick 601 carries the same id and title as chart 601 in the charts test.
        compose.show("pick.601").assertTextEquals("Top 5")
    }

    @Test
    fun chartsListTheCharts() {
        compose.click("page.charts")
        compose.waitFor { BernEngine.charts.charts.isNotEmpty() }
        compose.show("chart.601").assertTextEquals("Top 5")
        compose.show("chart.602").assertTextEquals("Rising")
    }

    @Test
    fun eachKindFindsWhatMatchesAndIsKeptAmongRecentSearches() {
        compose.click("page.search")
        search(App_SearchKind.Songs, "moon")
        compose.show("song.search.0").assertTextEquals("Paper Moon")
        search(App_SearchKind.Albums, "night")
        compose.show("album.22").assertTextEquals("Night Ferry")
        search(App_SearchKind.Artists, "park")
        compose.show("artist.12").assertTextEquals("Kestrel Park")
        search(App_SearchKind.Playlists, "rain")
        compose.show("playlist.502").assertTextEquals("Rainy day")
        // Recent searches come newest first: after moon, night, park and rain the list starts
        // rain, park, night, moon; take(4) ignores older entries left by earlier searches.
        assertEquals(listOf("rain", "park", "night", "moon"), BernEngine.search.recent.map { it.word }.take(4))
        compose.type("search.query", "")
        compose.click("search.clear_recent")
        compose.waitFor { !BernEngine.search.hasRecent }
    }

    @Test
    fun aSearchWithNoMatchShowsNoResults() {
        compose.click("page.search")
        search(App_SearchKind.Songs, "zzzz")
        assertTrue(BernEngine.search.noResults)
        compose.show("search.none").assertIsDisplayed()
    }

    @Test
    fun turningTheOnlineSwitchOffMakesHomeAndChartsUnavailable() {
        compose.click("page.settings")
        // switch clicks only when the control's value differs from false, so running this twice
        // does no harm.
        compose.switch("settings.netease", false)
        // The one switch makes home, charts and search all report they are offline.
        compose.waitFor { !BernEngine.recommend.available && !BernEngine.charts.available && !BernEngine.search.netease }
        compose.click("page.home")
        compose.onNodeWithTag("home.unavailable").assertIsDisplayed()
        compose.click("page.charts")
        compose.onNodeWithTag("charts.unavailable").assertIsDisplayed()
        // The engine's state outlives the test, so the switch is turned back on and the wait
        // covers charts coming back.
        BernEngine.enjiSetNetease(true)
        compose.waitFor { BernEngine.charts.available }
    }

    @Test
    fun aModuleTurnedOffHidesItsPageAndThePhoneFallsBackToTheLibrary() {
        compose.click("page.charts")
        BernEngine.setModule("charts", false)
        compose.waitFor { !BernEngine.modules.charts }
        // On a phone-sized screen, losing the charts page falls back to Library.
        compose.onNodeWithTag("page.title").assertTextEquals(App_Page.Library.bernLabel)
        // No node tagged page.charts remains, so its navigation entry is gone, not just disabled.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasTestTag("page.charts")).fetchSemanticsNodes().size)
        // Turns the module back on for the tests that follow.
        BernEngine.setModule("charts", true)
        compose.waitFor { BernEngine.modules.charts }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun onADesktopTheShellFallsBackToLocal() {
        compose.click("page.search")
        BernEngine.modulesSetEnabled("search", false)
        compose.waitFor { !BernEngine.modules.search }
        compose.onNodeWithTag("page.title").assertTextEquals(App_Page.Local.bernLabel)
        BernEngine.modulesSetEnabled("search", true)
        compose.waitFor { BernEngine.modules.search }
        // Turning search off and on again leaves no search running.
        assertFalse(BernEngine.search.searching)
    }
}
