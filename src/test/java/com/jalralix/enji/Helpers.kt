package com.jalralix.enji

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.bern.runtime.BernHost
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.MusicService

/** The stand-in music service, started once for all the tests on a free port. */
val service: MusicService by lazy {
    MusicService().also { System.setProperty("enji.service", it.address) }
}

typealias Rule = AndroidComposeTestRule<*, *>

/** Idles the main looper and the UI until [done] holds, for at most twenty seconds. */
fun Rule.waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < until) {
        // Time moves on too, so the player's timed work comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out; enji: ${BernEngine.enji.login} ${BernEngine.enji.signInError} ${BernEngine.enji.current?.name} ${BernEngine.enji.mode} " +
        dev.bern.runtime.BernCore.running?.media?.players?.values?.joinToString { "${it.id} ${it.phase} ${it.position}/${it.duration} v${it.version}" })
}

/** Waits until the picture tagged [tag] shows [url], as BernPictures read it from the stand-in, in place of its placeholder. */
fun Rule.showsPicture(tag: String, url: String, label: String) {
    assertTrue(url.startsWith(service.address))
    waitFor {
        dev.bern.runtime.BernPictures.cached(url) != null &&
            onAllNodes(hasParent(hasTestTag(tag)) and hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Scrolls the node with [tag] into view, where a scrolling page holds it. */
fun Rule.show(tag: String) = onNodeWithTag(tag).also { node -> runCatching { node.performScrollTo() } }

fun Rule.click(tag: String) {
    show(tag).performClick()
    waitForIdle()
}

fun Rule.type(tag: String, text: String) {
    show(tag).performTextReplacement(text)
    waitForIdle()
}

/** Turns the switch with [tag] [on], through its own control when it isn't already. */
fun Rule.switch(tag: String, on: Boolean) {
    if (BernHost.controls.find(tag).actions.value!!().toBoolean() != on) click(tag)
}

/** Signs in through the engine's own command, then leaves whatever an earlier test left open. */
fun signedIn(compose: Rule, phone: String, password: String) {
    service.address
    compose.waitForIdle()
    BernEngine.enjiSignInByPassword(phone, password)
    compose.waitForIdle()
    compose.waitFor { BernEngine.enji.login == App_Login.In && !BernEngine.enji.signing }
    BernEngine.enjiClosePlaylist()
    compose.waitForIdle()
    if (BernHost.controls.all.any { it.target == "now.close" }) compose.click("now.close")
}

/** The stand-in plugin store, started once for all the tests on a free port. */
val store: stubs.PluginStore by lazy {
    stubs.PluginStore().also { System.setProperty("enji.store", it.address) }
}

/**
 * Robolectric ends each test's background loopers, the player's among them: each test that plays
 * gets a player of its own.
 */
fun freshPlayer() = dev.bern.runtime.BernCore.running!!.media.run { release(EnjiPlayer.PLAYER); create(EnjiPlayer.PLAYER, "engine") }

/** Opens playlist [id] from the library's Mine shelf, its four songs in their own order. */
fun openPlaylist(compose: Rule, id: Long) {
    compose.click("page.library")
    compose.click("library.shelf.Mine")
    compose.click("playlist.$id")
    compose.waitFor { BernEngine.enji.opened?.id == id && BernEngine.enji.openedSongs.size == 4 }
    BernEngine.enjiSetOrder(App_SongOrder.Default)
}
