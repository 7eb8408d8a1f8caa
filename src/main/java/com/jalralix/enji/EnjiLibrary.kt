/*
 * Handles the library's commands. The playlist, album and artist commands each switch the detail
 * view and set a loading flag, then fill the state from the service's answer; on failure they
 * clear the flag and show the error. Album and artist opens push what was open onto back, playlist
 * opens clear it, and command 15 pops it. Playlist edits go to the service, and on success the
 * account's lists are reread and the open playlist is reloaded where it changed. inOrder keeps the
 * open playlist in the service's order, so command 59 can re-sort it without another call.
 */
package com.jalralix.enji

import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's playlists, and the playlist, album and artist that are open (commands 10 to 15,
 * 29 to 38 and 59 to 62). Changes to playlists are made on the service, then read back from it.
 */
class EnjiLibrary(private val engine: EnjiEngine) {
    private val service get() = engine.service
    /** What was open before the current detail, newest last, to go back to. */
    private val back = ArrayList<Pair<App_Detail, Long>>()
    /** The open playlist's songs in the service's order; the chosen order sorts a copy. */
    private var inOrder = emptyList<App_Song>()

    fun command(number: Int, params: BernReader) {
        // This snapshot is read at entry only; the callbacks below read engine.enji again, since
        // the state may change before they run.
        val enji = engine.enji
        when (number) {
            // Opening from the list starts a fresh history, so going back from it closes to the
            // page.
            10 -> { back.clear(); openPlaylist(params.i64()) }
            // The decoded playlist shows at once, before the service's answer fills in its songs.
            11 -> App_Playlist.decode(params).let { list ->
                back.clear()
                engine.update { copy(opened = list) }
                openPlaylist(list.id)
            }
            12 -> { back.clear(); close() }
            // Album and artist push what is open first, so command 15 can return to it.
            13 -> { keep(); openAlbum(params.i64()) }
            14 -> { keep(); openArtist(params.i64()) }
            15 -> goBack()
            // The song waits in adding until command 31 names the target playlist or command 30
            // cancels.
            29 -> engine.songs(App_Source.decode(params)).getOrNull(params.i64().toInt()).let { song ->
                engine.update { copy(adding = song ?: throw BernCommandFailure("invalid_params", "no such song")) }
            }
            30 -> engine.update { copy(adding = null) }
            31 -> addTo(params.i64())
            32 -> removeAt(params.i64().toInt())
            33 -> engine.update { copy(naming = true) }
            34 -> engine.update { copy(naming = false) }
            35 -> create(params.text())
            // An id that is not in mine sets deleting to null, the same as a cancel.
            36 -> params.i64().let { id -> engine.update { copy(deleting = mine.firstOrNull { it.id == id }) } }
            // Nothing happens when no deletion is pending. deleting is cleared whether or not the
            // call succeeds, and a deleted playlist that is open is closed before the lists are
            // reread.
            37 -> enji.deleting?.let { list ->
                service.call("/playlist/delete", mapOf("id" to list.id.toString())) { _, failure ->
                    engine.update { copy(deleting = null) }
                    if (failure != null) return@call engine.showError(failure.message)
                    if (engine.enji.opened?.id == list.id) close()
                    loadMine()
                }
            }
            38 -> engine.update { copy(deleting = null) }
            // Sorting always starts from inOrder, so choosing Default again brings back the
            // service's order and not the last sorted one.
            59 -> App_SongOrder.decode(params).let { order -> engine.update { copy(order = order, openedSongs = sorted(inOrder, order)) } }
            60 -> params.bool().let { shown -> engine.update { copy(showPlays = shown) } }
            // openedIsDefault is worked out again, since the open playlist may have just become
            // the default, or stopped being it.
            61 -> params.i64().let { id -> engine.update { copy(defaultPlaylist = id, openedIsDefault = opened?.id == id) } }
            // This runs only when the flag is true. The test reads the state from before loadMine,
            // whose answer comes later anyway.
            62 -> if (params.bool()) {
                loadMine()
                // The library opens on the default playlist when nothing is open.
                if (enji.detail == App_Detail.Page && enji.defaultPlaylist != 0L) { back.clear(); openPlaylist(enji.defaultPlaylist) }
            }
        }
    }

    /** Reads the signed-in account's playlists: the liked songs, those it made, those it keeps. */
    fun loadMine() {
        // When signed out, the lists are emptied instead of read.
        if (engine.enji.login != App_Login.In) return clearMine()
        service.call("/user/playlists") { answer, _ ->
            val lists = answer?.getJSONArray("playlists")?.let { a -> List(a.length()) { playlist(a.getJSONObject(it)) } } ?: return@call
            // created holds owned lists not flagged liked, and collected holds every list not
            // owned, liked or not; likedList is the first owned liked one.
            val created = lists.filter { it.owned && !it.liked }
            val collected = lists.filter { !it.owned }
            engine.update {
                copy(
                    mine = lists, likedList = lists.firstOrNull { it.owned && it.liked },
                    created = created, hasCreated = created.isNotEmpty(), collected = collected, hasCollected = collected.isNotEmpty(),
                )
            }
        }
    }

    fun clearMine() = engine.update {
        copy(mine = emptyList(), likedList = null, created = emptyList(), hasCreated = false, collected = emptyList(), hasCollected = false)
    }

    private fun openPlaylist(id: Long) {
        // The detail switches before the answer comes, so the view shows the loading state; after
        // a failure the detail stays on Playlist.
        engine.update { copy(detail = App_Detail.Playlist, openedLoading = true) }
        service.call("/playlist", mapOf("id" to id.toString())) { answer, failure ->
            if (answer == null) return@call engine.update { copy(openedLoading = false) }.also { engine.showError(failure!!.message) }
            // The service's order is saved before sorting so that command 59 can re-sort it later.
            inOrder = songs(answer.getJSONArray("songs"))
            val list = playlist(answer.getJSONObject("playlist"))
            engine.update {
                copy(
                    opened = list, openedSongs = sorted(inOrder, order), openedDescription = answer.getString("description"),
                    openedLoading = false, openedOwner = answer.getString("owner"), openedOwnerAvatar = App_MediaSource(answer.getString("ownerAvatar")),
                    openedMeta = "${answer.getString("created")} · ${answer.getLong("plays")} ▶", openedOwned = list.owned,
                    openedIsDefault = list.id == defaultPlaylist,
                )
            }
        }
    }

    private fun openAlbum(id: Long) {
        engine.update { copy(detail = App_Detail.Album, albumLoading = true) }
        service.call("/album", mapOf("id" to id.toString())) { answer, failure ->
            if (answer == null) return@call engine.update { copy(albumLoading = false) }.also { engine.showError(failure!!.message) }
            engine.update {
                copy(
                    album = album(answer.getJSONObject("album")), albumSongs = songs(answer.getJSONArray("songs")),
                    albumDescription = answer.getString("description"), albumArtist = answer.getString("artist"),
                    albumMeta = "${answer.getString("released")} · ${answer.getString("company")}", albumLoading = false,
                )
            }
        }
    }

    private fun openArtist(id: Long) {
        // Like the playlist and album, the artist view switches first; the artist's fourth field
        // is left empty.
        engine.update { copy(detail = App_Detail.Artist, artistLoading = true) }
        service.call("/artist", mapOf("id" to id.toString())) { answer, failure ->
            if (answer == null) return@call engine.update { copy(artistLoading = false) }.also { engine.showError(failure!!.message) }
            val json = answer.getJSONObject("artist")
            val albums = answer.getJSONArray("albums")
            engine.update {
                copy(
                    artist = App_Artist(json.getLong("id"), json.getString("name"), App_MediaSource(json.getString("picture")), ""),
                    artistSongs = songs(answer.getJSONArray("songs")), artistAlbums = List(albums.length()) { album(albums.getJSONObject(it)) },
                    artistDescription = answer.getString("description"), artistLoading = false,
                )
            }
        }
    }

    // Remembers what is open now, so that going back returns to it.
    private fun keep() {
        val enji = engine.enji
        // Page pushes nothing, and neither does a detail whose item is null.
        when (enji.detail) {
            App_Detail.Playlist -> enji.opened?.id
            App_Detail.Album -> enji.album?.id
            App_Detail.Artist -> enji.artist?.id
            App_Detail.Page -> null
        }?.let { back += enji.detail to it }
    }

    private fun goBack() {
        // An empty history closes to the page.
        val (detail, id) = back.removeLastOrNull() ?: return close()
        val enji = engine.enji
        // What is still held is shown again; what was replaced since is read again.
        when (detail) {
            // Reopening pushes nothing onto back, so each press of back uses up exactly one entry.
            App_Detail.Playlist -> if (enji.opened?.id == id) engine.update { copy(detail = detail) } else openPlaylist(id)
            App_Detail.Album -> if (enji.album?.id == id) engine.update { copy(detail = detail) } else openAlbum(id)
            App_Detail.Artist -> if (enji.artist?.id == id) engine.update { copy(detail = detail) } else openArtist(id)
            App_Detail.Page -> close()
        }
    }

    /**
     * Only the playlist is dropped; album and artist data stay held, so going back to them needs
     * no service call.
     */
    private fun close() = engine.update { copy(detail = App_Detail.Page, opened = null, openedSongs = emptyList()) }

    private fun create(name: String) {
        // A blank name fails the command at once, without a service call.
        if (name.isBlank()) throw BernCommandFailure("invalid_params", "a playlist needs a name")
        service.call("/playlist/create", mapOf("name" to name)) { _, failure ->
            if (failure != null) return@call engine.showError(failure.message)
            // naming ends only on success, so a failed create leaves the name prompt open.
            engine.update { copy(naming = false) }
            loadMine()
        }
    }

    private fun addTo(id: Long) {
        // Command 29 must have chosen a song first.
        val song = engine.enji.adding ?: throw BernCommandFailure("invalid_params", "no song is being added")
        service.call("/playlist/add", mapOf("id" to id.toString(), "song" to song.id.toString())) { _, failure ->
            engine.update { copy(adding = null) }
            if (failure != null) return@call engine.showError(failure.message)
            loadMine()
            // The open playlist is reread only when it is the one that gained the song.
            if (engine.enji.opened?.id == id) openPlaylist(id)
        }
    }

    private fun removeAt(index: Int) {
        val list = engine.enji.opened ?: throw BernCommandFailure("invalid_params", "no playlist is open")
        // The index counts rows of openedSongs as shown, sorted or not, so the song removed is the
        // one at that row.
        val song = engine.enji.openedSongs.getOrNull(index) ?: throw BernCommandFailure("invalid_params", "no song $index")
        service.call("/playlist/remove", mapOf("id" to list.id.toString(), "song" to song.id.toString())) { _, failure ->
            if (failure != null) return@call engine.showError(failure.message)
            loadMine()
            openPlaylist(list.id)
        }
    }

    companion object {
        /**
         * The count becomes a label: a count of 12 gives "12 ♪".
         */
        fun playlist(json: JSONObject) = App_Playlist(
            json.getLong("id"), json.getString("name"), App_MediaSource(json.getString("cover")),
            "${json.getInt("count")} ♪", json.getBoolean("owned"), json.getBoolean("liked"),
        )

        /**
         * A missing released field gives an empty string, not a failure.
         */
        fun album(json: JSONObject) = App_Album(
            json.getLong("id"), json.getString("name"), App_MediaSource(json.getString("cover")), json.optString("released"), json.getLong("artistId"),
        )

        /** The service's songs, each at its place in the list. */
        fun songs(json: JSONArray) = List(json.length()) { i ->
            val song = json.getJSONObject(i)
            // Length is shown as minutes and padded seconds: 245 gives "4:05".
            val seconds = song.getInt("seconds")
            // The cover fills both media fields, and the position i fills several index fields, so
            // each song starts at its place in the service's list.
            App_Song(
                song.getLong("id"), i.toLong(), i + 1L, song.getString("name"), song.getString("artists"), song.getString("album"),
                App_MediaSource(song.getString("cover")), App_MediaSource(song.getString("cover")), seconds.toDouble(),
                "%d:%02d".format(seconds / 60, seconds % 60), song.optBoolean("unavailable"), song.getLong("albumId"),
                song.getLong("artistId"), "", song.getLong("plays"), i.toLong(), i.toLong(), false,
            )
        }

        /** [songs] in [order], each indexed at its new place. */
        fun sorted(songs: List<App_Song>, order: App_SongOrder): List<App_Song> = when (order) {
            // Default keeps the order given. Plays and Added put the largest first, Name compares
            // lowercased names, and Artist compares lowercased artists with the name breaking
            // ties. These sorts are stable, so equal keys keep their earlier order.
            App_SongOrder.Default -> songs
            App_SongOrder.Plays -> songs.sortedByDescending { it.plays }
            App_SongOrder.Name -> songs.sortedBy { it.name.lowercase() }
            App_SongOrder.Artist -> songs.sortedWith(compareBy({ it.artists.lowercase() }, { it.name.lowercase() }))
            App_SongOrder.Added -> songs.sortedByDescending { it.added }
        }.mapIndexed { i, song -> song.copy(index = i.toLong()) }
    }
}
