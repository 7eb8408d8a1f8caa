/*
 * Draws the home, charts and search pages and the online settings from the engine's recommend,
 * charts and search states, and sends each user action to a BernEngine call. DiscoverWatches draws
 * nothing: it forwards the online switch, the login state and the found song lists to the engine.
 * Search keeps its words in the window's App_SearchDraft, whose finding flag decides whether
 * suggestions or the last results are shown.
 */
package com.jalralix.enji

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWatch
import dev.bern.runtime.BernWindowContext

/** Passes on each change that another state needs: the online switch, the account, the lists to play from. */
@Composable
fun DiscoverWatches(window: BernWindowContext) {
    val enji = BernEngine.enji
    // A change of the online switch goes to all three online parts: recommendations, charts and
    // search.
    BernWatch(enji.netease) {
        BernEngine.recommendNeteaseChanged(enji.netease, window)
        BernEngine.chartsNeteaseChanged(enji.netease, window)
        BernEngine.searchNeteaseChanged(enji.netease, window)
    }
    BernWatch(enji.login == App_Login.In) { BernEngine.recommendAccountChanged(enji.login == App_Login.In, window) }
    // The daily, search and local result lists are handed to the engine under their App_Source, so
    // the engine holds the same lists the pages draw.
    BernWatch(BernEngine.recommend.daily) { BernEngine.enjiSetSongs(App_Source.Daily, BernEngine.recommend.daily, window) }
    BernWatch(BernEngine.search.results) { BernEngine.enjiSetSongs(App_Source.Search, BernEngine.search.results, window) }
    BernWatch(BernEngine.search.localResults) { BernEngine.enjiSetSongs(App_Source.LocalResults, BernEngine.search.localResults, window) }
}

/**
 * A refresh icon, with a progress bar beside it only while loading. The target names the icon's
 * control and tag.
 */
@Composable
private fun Refresh(target: String, loading: Boolean, refresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        EnjiIcon(target, BernText.string("discover.refresh"), Icons.Filled.Refresh, onClick = refresh)
        if (loading) LinearProgressIndicator()
    }
}

/** Home: the daily songs and the picked playlists for this part of the day. */
@Composable
fun Home(window: BernWindowContext) {
    val recommend = BernEngine.recommend
    // Without recommendations, only the unavailable notice is drawn, and the return ends the
    // composable there.
    if (!recommend.available) return Text(BernText.string("home.unavailable"), modifier = Modifier.testTag("home.unavailable"))
    // The heading key comes from the part of the day: Morning gives home.morning, Evening gives
    // home.evening.
    Text(BernText.string("home.${recommend.dayPart.name.lowercase()}"), style = MaterialTheme.typography.titleMedium)
    Refresh("home.refresh", recommend.loading) { BernEngine.recommendRefresh(window) }
    Text(BernText.string("Source.Daily"), style = MaterialTheme.typography.titleMedium)
    Songs(window, App_Source.Daily, recommend.daily)
    Text(BernText.string("home.picks"), style = MaterialTheme.typography.titleMedium)
    // Each pick opens as a playlist, tagged pick.<id>.
    for (list in recommend.picks) PlaylistOpener("pick.${list.id}", list, window)
}

@Composable
fun Charts(window: BernWindowContext) {
    val charts = BernEngine.charts
    // Same shape as Home: a notice when unavailable, otherwise the refresh row and one opener per
    // chart, tagged chart.<id>.
    if (!charts.available) return Text(BernText.string("charts.unavailable"), modifier = Modifier.testTag("charts.unavailable"))
    Refresh("charts.refresh", charts.loading) { BernEngine.chartsRefresh(window) }
    for (list in charts.charts) PlaylistOpener("chart.${list.id}", list, window)
}

/** Search: the words, the kind, and what was found online and among the local songs. */
@Composable
fun Search(window: BernWindowContext) {
    val search = BernEngine.search
    val draft = window.session(App_SearchDraft::class.java)
    // Submitting clears finding, so the results show again, and hands the query to the engine.
    val submit = {
        draft.finding = false
        BernEngine.searchSearch(draft.query, window)
    }
    // Typing sets finding, which swaps the results back to recent and hot words until the next
    // submit. The field's submit action and the button share the same lambda.
    EnjiField("search.query", BernText.string("Page.Search"), draft.query, submit = submit) {
        draft.query = it
        draft.finding = true
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        EnjiButton("search.submit", BernText.string("Page.Search")) { submit() }
        if (search.searching) LinearProgressIndicator()
    }
    EnjiChoice("search.kind", BernText.string("search.kind"), App_SearchKind.entries, search.kind, { it.name }, { it.bernLabel }) {
        BernEngine.searchSetKind(it, window)
    }
    // Suggestions show while typing or before any search has run (searched is empty). The return
    // keeps results from being drawn below them.
    if (draft.finding || search.searched.isEmpty()) {
        if (search.hasRecent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(BernText.string("search.recent"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                EnjiButton("search.clear_recent", BernText.string("search.clear_recent"), plain = true) { BernEngine.searchClearRecent(window) }
            }
            // Picking a recent or hot word fills the field with it and submits at once. Tags use
            // the word's rank, so the first hot word is search.hot.1.
            for (word in search.recent) EnjiButton("search.recent.${word.rank}", word.word, plain = true) {
                draft.query = word.word
                submit()
            }
        }
        if (search.hasHot) {
            Text(BernText.string("search.hot"), style = MaterialTheme.typography.titleMedium)
            for (word in search.hot) EnjiButton("search.hot.${word.rank}", word.word, plain = true) {
                draft.query = word.word
                submit()
            }
        }
        return
    }
    // The engine sets noResults only when the local matches are empty as well, so this notice
    // means nothing was found online or locally.
    if (search.noResults) return Text(BernText.string("search.none"), modifier = Modifier.testTag("search.none"))
    // Only the list matching the current kind is drawn.
    when (search.kind) {
        App_SearchKind.Songs -> Songs(window, App_Source.Search, search.results)
        App_SearchKind.Albums -> for (album in search.albumResults) {
            Opener("album.${album.id}", album.name, { Cover(album.cover, album.name, "album.${album.id}.cover") }) { BernEngine.enjiOpenAlbum(album.id, window) }
        }
        App_SearchKind.Artists -> for (artist in search.artistResults) {
            Opener("artist.${artist.id}", artist.name, { Avatar(artist.picture, artist.name, "artist.${artist.id}.picture") }) { BernEngine.enjiOpenArtist(artist.id, window) }
        }
        App_SearchKind.Playlists -> for (list in search.playlistResults) PlaylistOpener("playlist.${list.id}", list, window)
    }
    // Local matches follow the online results, whatever the kind.
    if (search.hasLocalResults) {
        Text(BernText.string("Source.LocalResults"), style = MaterialTheme.typography.titleMedium)
        Songs(window, App_Source.LocalResults, search.localResults)
    }
}

/** The online switch and the modules. */
@Composable
fun OnlineSettings(window: BernWindowContext) {
    EnjiSwitch("settings.netease", BernText.string("settings.netease"), BernEngine.enji.netease) { BernEngine.enjiSetNetease(it, window) }
    val modules = BernEngine.modules
    // These ids match the three that EnjiDiscover.setModule accepts. It throws invalid_params for
    // any other id.
    for ((id, on) in listOf("recommend" to modules.recommend, "charts" to modules.charts, "search" to modules.search)) {
        EnjiSwitch("settings.module.$id", BernText.string("settings.module.$id"), on) { BernEngine.setModule(id, it, window) }
    }
}
