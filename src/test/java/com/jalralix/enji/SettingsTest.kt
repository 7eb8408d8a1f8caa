/*
 * Drives MainActivity's settings page through Compose test tags and checks the engine state behind
 * each control. Before every test the app is signed in with a fixed phone and password and the
 * settings page is opened. The first test changes every setting, waits on the engine, recreates
 * the activity and starts a fresh EnjiEngine on the running core to read the values back. It then
 * sets each one the other way again. The other tests check the status bar and dark palette
 * colours, and the error banner's lifecycle.
 */
package com.jalralix.enji

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernColor
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernPalette
import dev.bern.runtime.BernThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * Launches a new MainActivity for each test; BernEngine and BernCore.running are read from the
     * engine that activity starts.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before every test, signing in first and only then opening the settings page.
     */
    @Before
    fun onSettings() {
        signedIn(compose, "13800000001", "mira-pass")
        compose.click("page.settings")
    }

    /**
     * Joins the two parts into one tag, so choose("settings.quality", "Lossless") clicks the node
     * tagged "settings.quality.Lossless".
     */
    private fun choose(target: String, option: String) = compose.click("$target.$option")

    @Test
    fun eachSettingChangesTheStateAndSurvivesARestart() {
        compose.switch("settings.online_info", false)
        compose.switch("settings.translation", false)
        compose.switch("settings.backdrop", true)
        compose.switch("settings.show_format", true)
        compose.switch("settings.cover_lyrics", true)
        compose.switch("settings.module.charts", false)
        choose("settings.quality", "Lossless")
        choose("settings.appearance", "Light")
        // Waits only on the last two choices before the restart; the switches set before them are
        // not waited on one by one.
        compose.waitFor { BernEngine.enji.quality == App_Quality.Lossless && BernEngine.enji.appearance == App_Appearance.Light }
        // The activity and the engine start again; the settings are read back from the app's files.
        compose.activityRule.scenario.recreate()
        // A second engine, separate from BernEngine, started on the same core; the !! throws if no
        // core is running.
        val restarted = EnjiEngine()
        restarted.start(BernCore.running!!)
        with(restarted.enji) {
            assertFalse(onlineInfo); assertFalse(showTranslation); assertTrue(backdrop); assertTrue(showFormat); assertTrue(coverLyrics)
            assertEquals(App_Quality.Lossless, quality); assertEquals(App_Appearance.Light, appearance)
        }
        // Modules are read from restarted.modules rather than restarted.enji, so this check sits
        // outside the with block.
        assertFalse(restarted.modules.charts)
        // After the recreate, settings is opened again and every value is set the other way,
        // undoing the changes from the first half.
        compose.click("page.settings")
        compose.switch("settings.online_info", true)
        compose.switch("settings.translation", true)
        compose.switch("settings.backdrop", false)
        compose.switch("settings.show_format", false)
        compose.switch("settings.cover_lyrics", false)
        compose.switch("settings.module.charts", true)
        choose("settings.quality", "Standard")
        choose("settings.appearance", "System")
    }

    @Test
    fun darkAppearanceDarkensTheTheme() {
        // True when the status bar is light, so its icons draw dark.
        fun lightBars() = compose.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }
        choose("settings.appearance", "Light")
        compose.waitFor { BernThemeState.appearance == "light" }
        assertTrue(lightBars())
        choose("settings.appearance", "Dark")
        compose.waitFor { BernThemeState.appearance == "dark" }
        assertFalse(lightBars())
        // Text on the dark theme's light status colors reads dark.
        val palette = BernPalette(darkColorScheme(), true)
        for (status in listOf("error", "warning", "success")) {
            // Compose's luminance() runs from 0 (black) to 1 (white), so under 0.1 means
            // near-black text.
            assertTrue(palette.onTop(BernColor.Role("status.$status")).luminance() < 0.1f)
        }
        // Puts appearance back to following the system.
        choose("settings.appearance", "System")
    }

    @Test
    fun anErrorShowsUntilItIsDismissed() {
        // Raised on the engine directly, with no UI action.
        BernEngine.enjiShowError("The disk is full")
        compose.waitFor { BernEngine.enji.hasError }
        compose.onNodeWithTag("error.text").assertTextEquals("The disk is full")
        compose.click("error.dismiss")
        compose.waitFor { !BernEngine.enji.hasError }
        // Dismissed means the node is gone from the tree, not just hidden, so the count of
        // matching nodes is zero.
        assertEquals(0, compose.onAllNodesWithTag("error.text").fetchSemanticsNodes().size)
    }
}
