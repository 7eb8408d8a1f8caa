/*
 * Keeps the recommend, charts, search and modules states on engine, fills them from
 * engine.service, and calls engine.core.publish after each change. Commands either set flags or
 * start loads. Each load publishes a loading state first, then the answer when it comes, and drops
 * or empties that answer if its state has since been switched off or replaced. recommendOnline and
 * signedIn only decide whether recommendations may load, and searchTick marks which search an
 * answer belongs to.
 */
package com.jalralix.enji

import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernReader
import java.time.LocalTime

/**
 * Home's daily songs and picks, the charts, search, the online switch and the modules (commands
 * 0, 40, 78, 80 to 89). The online parts follow the switch; home also follows the account.
 */
class EnjiDiscover(private val engine: EnjiEngine) {
    private val service get() = engine.service
    private var recommendOnline = false
    private var signedIn = false
    /** The songs the UI handed over for Daily, Search and LocalResults, which play from them. */
    val handed = HashMap<App_Source, List<App_Song>>()
    /**
     * Numbers each recent search word, so ids stay unique as the recent list is trimmed.
     */
    private var words = 0L

    fun command(number: Int, params: BernReader) {
        when (number) {
            0, 89 -> setModule(params.text(), params.bool())
            40 -> params.bool().let { on -> engine.update { copy(netease = on) } }
            // The source is read before the song list, so the sender must write them in that
            // order. A new list replaces the old one for that source.
            78 -> App_Source.decode(params).let { source -> handed[source] = params.list { App_Song.decode(params) } }
            80 -> loadRecommend()
            // 81 and 82 each set one half of the condition, and recommendations load only when
            // both are true.
            81 -> { recommendOnline = params.bool(); loadRecommend() }
            82 -> { signedIn = params.bool(); loadRecommend() }
            83 -> loadCharts()
            84 -> params.bool().let { on ->
                engine.charts = engine.charts.copy(available = on, charts = if (on) engine.charts.charts else emptyList())
                engine.core.publish()
                loadCharts()
            }
            85 -> search(params.text())
            86 -> App_SearchKind.decode(params).let { kind ->
                engine.search = engine.search.copy(kind = kind)
                engine.core.publish()
                // A new kind reruns the last search, since the shown results belong to the old
                // kind.
                if (engine.search.searched.isNotEmpty()) search(engine.search.searched)
            }
            87 -> { engine.search = engine.search.copy(recent = emptyList(), hasRecent = false); engine.core.publish() }
            88 -> params.bool().let { on ->
                engine.search = engine.search.copy(netease = on)
                engine.core.publish()
                // Turning online search on loads the hot words. Turning it off leaves them as they
                // were.
                if (on) loadHot()
            }
        }
    }

    private fun setModule(id: String, on: Boolean) {
        val modules = engine.modules
        engine.modules = when (id) {
            "recommend" -> modules.copy(recommend = on)
            "charts" -> modules.copy(charts = on)
            "search" -> modules.copy(search = on)
            else -> throw BernCommandFailure("invalid_params", "no module `$id`")
        }
        // An unknown id throws before engine.modules is assigned, so nothing is kept or published.
        engine.keep()
        engine.core.publish()
    }

    private fun loadRecommend() {
        val hour = LocalTime.now().hour
        // The hour ranges are inclusive: 10:59 is Morning, 12:30 is Noon, 17:59 is Afternoon, and
        // 18:00 to 4:59 is Evening.
        val part = when (hour) { in 5..10 -> App_DayPart.Morning; in 11..12 -> App_DayPart.Noon; in 13..17 -> App_DayPart.Afternoon; else -> App_DayPart.Evening }
        val available = recommendOnline && signedIn
        engine.recommend = if (available) engine.recommend.copy(available = true, dayPart = part, loading = true)
        else engine.recommend.copy(available = false, dayPart = part, daily = emptyList(), hasDaily = false, picks = emptyList(), loading = false)
        engine.core.publish()
        if (!available) return
        // The two requests run one after the other, and both answers are applied together. A
        // failed request just leaves its list empty.
        service.call("/recommend/daily") { answer, _ ->
            val daily = answer?.let { EnjiLibrary.songs(it.getJSONArray("songs")) } ?: emptyList()
            service.call("/recommend/playlists") { picks, _ ->
                val lists = picks?.getJSONArray("playlists")?.let { a -> List(a.length()) { EnjiLibrary.playlist(a.getJSONObject(it)) } } ?: emptyList()
                // Dropped if recommendations were switched off while the requests ran, so the old
                // lists don't come back.
                if (!engine.recommend.available) return@call
                engine.recommend = engine.recommend.copy(daily = daily, hasDaily = daily.isNotEmpty(), picks = lists, loading = false)
                engine.core.publish()
            }
        }
    }

    private fun loadCharts() {
        if (!engine.charts.available) return
        engine.charts = engine.charts.copy(loading = true)
        engine.core.publish()
        service.call("/charts") { answer, _ ->
            val charts = answer?.getJSONArray("charts")?.let { a -> List(a.length()) { EnjiLibrary.playlist(a.getJSONObject(it)) } } ?: emptyList()
            // If charts were switched off meanwhile, the answer is discarded, but loading is still
            // cleared.
            engine.charts = engine.charts.copy(charts = if (engine.charts.available) charts else emptyList(), loading = false)
            engine.core.publish()
        }
    }

    private fun loadHot() {
        engine.search = engine.search.copy(loading = true)
        engine.core.publish()
        service.call("/search/hot") { answer, _ ->
            val hot = answer?.getJSONArray("words")?.let { a ->
                List(a.length()) { i -> a.getJSONObject(i).let { App_SearchWord(i.toLong(), i + 1L, it.getString("word"), it.getString("note"), it.getBoolean("top")) } }
            } ?: emptyList()
            engine.search = engine.search.copy(hot = hot, hasHot = hot.isNotEmpty(), loading = false)
            engine.core.publish()
        }
    }

    private fun search(text: String) {
        val query = text.trim()
        if (query.isEmpty()) return
        val kind = engine.search.kind
        // The new word goes first with a fresh id, and any earlier copy of the same text is
        // removed: with recent [jazz, rock], a search for rock gives [rock, jazz]. The list is
        // then cut to ten and ranked 1 to 10.
        val recent = listOf(App_SearchWord(++words, 0, query, "", false)) + engine.search.recent.filter { it.word != query }
        // A local song matches when its name, artists or album contains the query, ignoring case.
        // The matches are renumbered from 0.
        val local = engine.enji.local.filter { song ->
            listOf(song.name, song.artists, song.album).any { it.contains(query, ignoreCase = true) }
        }.mapIndexed { i, song -> song.copy(index = i.toLong()) }
        val online = engine.search.netease
        // Every online list is emptied first, so the previous search's results never show against
        // the new query. Offline, noResults is settled here; online, it waits for the answer.
        engine.search = engine.search.copy(
            searched = query, searchTick = engine.search.searchTick + 1, searching = online,
            results = emptyList(), albumResults = emptyList(), artistResults = emptyList(), playlistResults = emptyList(),
            localResults = local, hasLocalResults = local.isNotEmpty(), noResults = !online && local.isEmpty(),
            recent = recent.take(10).mapIndexed { i, word -> word.copy(rank = i + 1L) }, hasRecent = true,
        )
        engine.core.publish()
        if (!online) return
        // The tick identifies this search, so an answer arriving after a later search has bumped
        // it is dropped.
        val tick = engine.search.searchTick
        service.call("/search", mapOf("words" to query, "kind" to kind.name.lowercase())) { answer, failure ->
            if (engine.search.searchTick != tick) return@call
            val s = engine.search
            // A failed call counts as an empty answer: the lists are cleared, noResults is worked
            // out, and the error is shown afterwards.
            val found = answer ?: org.json.JSONObject()
            val songs = found.optJSONArray("songs")?.let(EnjiLibrary::songs) ?: emptyList()
            val albums = found.optJSONArray("albums")?.let { a -> List(a.length()) { EnjiLibrary.album(a.getJSONObject(it)) } } ?: emptyList()
            val artists = found.optJSONArray("artists")?.let { a ->
                List(a.length()) { a.getJSONObject(it).let { j -> App_Artist(j.getLong("id"), j.getString("name"), App_MediaSource(j.getString("picture")), "") } }
            } ?: emptyList()
            val lists = found.optJSONArray("playlists")?.let { a -> List(a.length()) { EnjiLibrary.playlist(a.getJSONObject(it)) } } ?: emptyList()
            engine.search = s.copy(
                searching = false, results = songs, albumResults = albums, artistResults = artists, playlistResults = lists,
                noResults = songs.isEmpty() && albums.isEmpty() && artists.isEmpty() && lists.isEmpty() && !s.hasLocalResults,
            )
            engine.core.publish()
            failure?.let { engine.showError(it.message) }
        }
    }
}
