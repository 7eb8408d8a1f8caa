/*
 * Tests plugin handling on the settings page: offers loaded from a store, installing, spotting a
 * newer version, importing a file, disabling and removing. Setup removes every installed plugin
 * and waits until none are left, so each test starts with an empty list. load fetches the offers
 * and waits until they have arrived.
 */
package com.jalralix.enji

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

@RunWith(AndroidJUnit4::class)
class PluginsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val enji get() = BernEngine.enji

    @Before
    fun onSettingsWithNoPlugins() {
        store.address
        signedIn(compose, "13800000001", "mira-pass")
        enji.plugins.forEach { BernEngine.enjiRemovePlugin(it.id) }
        compose.click("page.settings")
        compose.waitFor { !enji.hasPlugins }
    }

    private fun load() {
        compose.click("plugins.load")
        compose.waitFor { enji.hasOffers && !enji.offersLoading }
    }

    @Test
    fun installingAnOfferAddsItAndMarksItInstalledAndANewerOneShows() {
        load()
        // Offers come in the store's order; tray is listed, but its fits flag is false.
        assertEquals(listOf("sleep-timer", "eq", "tray"), enji.offers.map { it.id })
        assertFalse(enji.offers.first { it.id == "tray" }.fits)
        compose.click("offer.eq.install")
        compose.waitFor { enji.plugins.any { it.id == "eq" } && enji.offers.first { it.id == "eq" }.installed }
        compose.show("plugin.eq.description").assertTextEquals("Shapes the sound.")
        // A higher version on the store marks the installed eq as newer and brings its install
        // button back.
        store.publish("eq", "2.1.0")
        load()
        assertTrue(enji.offers.first { it.id == "eq" }.newer)
        compose.show("offer.eq.install").assertIsDisplayed()
        // eq is published at 2.0.0 once the check is done, so 2.1.0 is not left on the store for
        // later tests.
        store.publish("eq", "2.0.0")
    }

    @Test
    fun importingAFileAddsItAndAFileThatIsNoPluginIsRefused() {
        val folder = Files.createTempDirectory("enji-plugins").toFile()
        val plugin = File(folder, "lyrics-font.json").apply {
            // It carries "plugin":"enji" and an id but lists only desktop as a platform, so it is
            // added yet shown as unfit.
            writeText("""{"plugin":"enji","id":"lyrics-font","name":"Lyrics font","version":"1.0","author":"Mira","platforms":["desktop"]}""")
        }
        BernHost.controls.find("plugins.file").actions.setFile!!("file://${plugin.path}")
        compose.waitFor { enji.plugins.any { it.id == "lyrics-font" } }
        compose.show("plugin.lyrics-font.unfit").assertIsDisplayed()
        val other = File(folder, "notes.json").apply { writeText("""{"notes":"not a plugin"}""") }
        // JSON without the plugin fields is refused with an error, and the list keeps its one
        // plugin.
        BernHost.controls.find("plugins.file").actions.setFile!!("file://${other.path}")
        compose.waitFor { enji.hasError }
        compose.click("error.dismiss")
        assertEquals(1, enji.plugins.size)
    }

    @Test
    fun disablingAndRemovingChangeTheList() {
        load()
        compose.click("offer.sleep-timer.install")
        compose.waitFor { enji.plugins.any { it.id == "sleep-timer" } }
        compose.switch("plugin.sleep-timer", false)
        // first() is sleep-timer, the only plugin installed.
        compose.waitFor { !enji.plugins.first().enabled }
        compose.click("plugin.sleep-timer.remove")
        compose.waitFor { !enji.hasPlugins }
    }
}
