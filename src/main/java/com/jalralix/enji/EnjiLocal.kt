/*
 * Handles local music. start sets the phone folder, restores the kept folders and matches, and
 * scans without matching. Scans run on one background thread and post each result to the main
 * thread through the bridge. The final post replaces local, and only after that are the newly
 * found files searched online and matched. matches, keyed by file path, is shared by linked, the
 * manual match commands, autoMatch and save. Every song in local passes through linked, so a
 * change of match shows once local is relinked.
 */
package com.jalralix.enji

import android.net.Uri
import android.os.Environment
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.MetadataRetriever
import dev.bern.runtime.BernReader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Local music (commands 16 to 23): folders of audio files, scanned for their songs' tags and
 * lengths, and matched with online songs, by hand or on their own after a scan. The folders and
 * the matches are kept in the app's files, so they stay across a restart.
 */
class EnjiLocal(private val engine: EnjiEngine) {
    private val service get() = engine.service
    private val kept get() = File(engine.core.bridge.context.filesDir, "enji-local.json")
    /**
     * With a single thread, a scan queued while another runs waits for it to end. The thread is a
     * daemon.
     */
    private val scanner = Executors.newSingleThreadExecutor { Thread(it, "enji-scan").apply { isDaemon = true } }
    /** The online song each matched file stands for, by the file's path. */
    private val matches = HashMap<String, JSONObject>()
    /**
     * Keys only count up within a run, so a removed folder's key is never given to a new folder.
     */
    private var folderKeys = 0L

    fun start() {
        // This is empty when no external music folder is available.
        val phone = engine.core.bridge.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.path.orEmpty()
        // These settings are made directly, not through update, so start broadcasts nothing and
        // writes no settings.
        engine.enji = engine.enji.copy(phoneFolder = phone)
        if (!kept.isFile) return
        val json = JSONObject(kept.readText())
        val matched = json.getJSONObject("matches")
        matched.keys().forEach { matches[it] = matched.getJSONObject(it) }
        val folders = json.getJSONArray("folders")
        val paths = List(folders.length()) { folders.getString(it) }
        // Counts start at 0 until the scan below fills them in.
        engine.enji = engine.enji.copy(folders = paths.map { App_Folder(++folderKeys, it, File(it).name, 0) }, hasFolders = paths.isNotEmpty())
        scan(autoMatch = false)
    }

    fun command(number: Int, params: BernReader) {
        when (number) {
            16 -> add(App_MediaSource.decode(params).url)
            // Removing a folder saves the change and rescans, so that folder's songs leave local.
            17 -> params.i64().let { key ->
                engine.update { copy(folders = folders.filter { it.key != key }).let { it.copy(hasFolders = it.folders.isNotEmpty()) } }
                save()
                scan(autoMatch = false)
            }
            18 -> scan(autoMatch = true)
            // An index past the end of the list leaves the matching state unchanged, with no
            // failure.
            19 -> engine.songs(App_Source.decode(params)).getOrNull(params.i64().toInt())?.let { song ->
                engine.update { copy(matching = song, matchCandidates = emptyList(), hasMatchCandidates = false) }
            }
            20 -> engine.update { copy(matching = null, matchCandidates = emptyList(), hasMatchCandidates = false, matchLoading = false) }
            // A failed search still empties the candidates and ends the loading before the error
            // shows.
            21 -> params.text().let { words ->
                engine.update { copy(matchLoading = true) }
                service.call("/search", mapOf("words" to words, "kind" to "songs")) { answer, failure ->
                    val found = answer?.let { EnjiLibrary.songs(it.getJSONArray("songs")) } ?: emptyList()
                    engine.update { copy(matchCandidates = found, hasMatchCandidates = found.isNotEmpty(), matchLoading = false) }
                    failure?.let { engine.showError(it.message) }
                }
            }
            22 -> params.i64().let { id ->
                val song = engine.enji.matching ?: return
                val online = engine.enji.matchCandidates.firstOrNull { it.id == id } ?: return
                // Matches are keyed by file path, so a new match for the same file replaces the
                // old one.
                matches[song.file] = json(online)
                done()
            }
            23 -> engine.enji.matching?.let { song ->
                matches.remove(song.file)
                done()
            }
        }
    }

    private fun done() {
        save()
        // local is relinked so that the new ids show at once, without a rescan.
        engine.update { copy(matching = null, matchCandidates = emptyList(), hasMatchCandidates = false, local = local.map(::linked)) }
    }

    private fun add(url: String) {
        val uri = Uri.parse(url)
        // A file URI gives its path and a plain absolute path is taken as it is; any other form
        // yields null and is refused.
        val folder = if (uri.scheme == "file") File(uri.path.orEmpty()) else if (url.startsWith("/")) File(url) else null
        // Only a folder this app can read is taken; anything else is refused.
        if (folder == null || !folder.isDirectory || !folder.canRead() || folder.listFiles() == null) {
            engine.update { copy(folderRefused = true, folderRefusedKey = folderRefusedKey + 1) }
            return engine.showNotice("$url can't be read")
        }
        // Adding a folder that is already known adds no entry, but it still saves and rescans.
        if (engine.enji.folders.none { it.path == folder.path }) {
            engine.update { copy(folders = folders + App_Folder(++folderKeys, folder.path, folder.name, 0), hasFolders = true, folderRefused = false) }
        }
        save()
        scan(autoMatch = true)
    }

    /** Reads every folder's audio files off the main thread; [autoMatch] then matches the new ones. */
    private fun scan(autoMatch: Boolean) {
        val folders = engine.enji.folders
        // before holds the files known before this scan, so only files that are new to it are
        // auto-matched.
        val before = engine.enji.local.map { it.file }.toSet()
        engine.update { copy(scanning = true, scanDone = 0, scanTotal = 0) }
        scanner.execute {
            // Folders keep their list order and each folder's files are sorted by path, so places
            // run through the folders in turn.
            val files = folders.associateWith { folder ->
                File(folder.path).walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO }.sortedBy { it.path }.toList()
            }
            val total = files.values.sumOf { it.size }
            engine.core.bridge.post { engine.update { copy(scanTotal = total.toLong()) } }
            var done = 0
            // Progress is posted every tenth file: with 25 files it is posted at 10 and at 20, and
            // the final post sets scanDone to 25.
            val songs = files.values.flatten().mapIndexed { i, file ->
                read(file, i).also { done++; if (done % 10 == 0) engine.core.bridge.post { engine.update { copy(scanDone = done.toLong()) } } }
            }
            engine.core.bridge.post {
                // For example, 5430 seconds in all gives 1 hour and 30 minutes.
                val seconds = songs.sumOf { it.seconds }.toLong()
                engine.update {
                    copy(
                        local = songs.map(::linked), hasLocal = songs.isNotEmpty(), localCount = songs.size.toLong(),
                        localHours = seconds / 3600, localMinutes = seconds % 3600 / 60, scanning = false, scanDone = total.toLong(),
                        folders = this.folders.map { f -> f.copy(count = files.entries.firstOrNull { it.key.key == f.key }?.value?.size?.toLong() ?: 0) },
                    )
                }
                // Files that already have a match are skipped, so a match made by hand is never
                // overwritten.
                if (autoMatch) autoMatch(engine.enji.local.filter { it.file !in before && it.file !in matches })
            }
        }
    }

    // Matches each new song with an online song of the same name and artist, where there is one.
    private fun autoMatch(songs: List<App_Song>) {
        // No search is made when enji.netease is false.
        if (songs.isEmpty() || !engine.enji.netease) return
        engine.update { copy(autoMatching = true, matchDone = 0, matchTotal = songs.size.toLong()) }
        songs.forEach { song ->
            service.call("/search", mapOf("words" to song.name, "kind" to "songs")) { answer, _ ->
                val found = answer?.let { EnjiLibrary.songs(it.getJSONArray("songs")) }.orEmpty()
                // The names and artists are compared ignoring case, and only the first hit that
                // fits both is taken. A song with no hit stays unmatched but still counts toward
                // matchDone.
                found.firstOrNull { it.name.equals(song.name, true) && it.artists.equals(song.artists, true) }?.let { matches[song.file] = json(it) }
                engine.update { copy(matchDone = matchDone + 1) }
                // The answers come back in any order: the last of them to come ends the matching.
                if (engine.enji.matchDone == engine.enji.matchTotal) {
                    // The matches are saved once, after the last answer, instead of after each
                    // one.
                    save()
                    engine.update { copy(autoMatching = false, local = local.map(::linked)) }
                }
            }
        }
    }

    /** [song] as it stands: linked to its online song when matched, taking that song's id, album and artist. */
    private fun linked(song: App_Song): App_Song {
        // An unmatched file gets the id -1 minus its place, so place 3 gives -4. Every such id is
        // therefore below zero and distinct, and downloads refuses them.
        val online = matches[song.file] ?: return song.copy(id = -1L - song.place, albumId = 0, artistId = 0)
        return song.copy(id = online.getLong("id"), albumId = online.getLong("albumId"), artistId = online.getLong("artistId"))
    }

    /**
     * Only the id, album and artist ids, and name are kept, and linked reads back the first three.
     */
    private fun json(song: App_Song) = JSONObject().put("id", song.id).put("albumId", song.albumId).put("artistId", song.artistId).put("name", song.name)

    private fun save() {
        // The folders are written by path and the matches nest as objects keyed by path; this is
        // the shape start reads back.
        kept.writeText(JSONObject().put("folders", JSONArray(engine.enji.folders.map { it.path }))
            .put("matches", JSONObject(matches as Map<*, *>)).toString())
    }

    /** A song from an audio file: a WAV file's INFO tags and length, another kind's tags and length as media3 reads them. */
    private fun read(file: File, place: Int): App_Song {
        val tags = HashMap<String, String>()
        var seconds = 0.0
        // Any read error is caught. The tags and length then stay as far as they were read, and
        // the title falls back to the file name.
        if (file.extension.lowercase() == "wav") runCatching {
            RandomAccessFile(file, "r").use { wav ->
                fun int(bytes: Int) = (0 until bytes).fold(0L) { v, i -> v or (wav.read().toLong() shl (8 * i)) }
                // The 12-byte RIFF header is skipped, to reach the first chunk.
                wav.seek(12)
                var rate = 0L
                while (wav.filePointer + 8 <= wav.length()) {
                    val id = ByteArray(4).also { wav.readFully(it) }.decodeToString()
                    val size = int(4)
                    // Chunks are padded to an even length, so a size of 7 moves on 8 bytes.
                    val next = wav.filePointer + size + (size and 1)
                    // In fmt, skipping 8 bytes passes the format, the channels and the sample rate
                    // to reach the byte rate. Data is then its size divided by that byte rate, so
                    // 1,764,000 bytes at 176,400 a second make 10 seconds. A data chunk that comes
                    // before fmt leaves the length at 0.
                    when (id) {
                        "fmt " -> { wav.skipBytes(8); rate = int(4) }
                        "data" -> if (rate > 0) seconds = size.toDouble() / rate
                        "LIST" -> if (ByteArray(4).also { wav.readFully(it) }.decodeToString() == "INFO") {
                            // Each INFO entry has a four-letter tag and a length. An odd length is
                            // followed by a pad byte, and trailing NULs are trimmed.
                            while (wav.filePointer + 8 <= next) {
                                val tag = ByteArray(4).also { wav.readFully(it) }.decodeToString()
                                val length = int(4).toInt()
                                tags[tag] = ByteArray(length).also { wav.readFully(it) }.decodeToString().trimEnd('\u0000')
                                if (length % 2 == 1) wav.skipBytes(1)
                            }
                        }
                    }
                    // Seeking to next keeps the walk on chunk boundaries, however much a branch
                    // has read.
                    wav.seek(next)
                }
            }
        } else runCatching {
            // Each call waits up to ten seconds, and a timeout throws into runCatching.
            MetadataRetriever.Builder(engine.core.bridge.context, MediaItem.fromUri(Uri.fromFile(file))).build().use { retriever ->
                val groups = retriever.retrieveTrackGroups().get(10, TimeUnit.SECONDS)
                val meta = MediaMetadata.Builder().apply {
                    // The first format of each track group gives its metadata to one builder.
                    for (g in 0 until groups.length) groups[g].getFormat(0).metadata?.let(::populateFromMetadata)
                }.build()
                // The tags are stored under the same keys the WAV branch uses, so one fallback
                // path serves both.
                meta.title?.let { tags["INAM"] = it.toString() }
                meta.artist?.let { tags["IART"] = it.toString() }
                meta.albumTitle?.let { tags["IPRD"] = it.toString() }
                // Microseconds are turned into seconds, and a negative value becomes 0.
                seconds = retriever.retrieveDurationUs().get(10, TimeUnit.SECONDS).coerceAtLeast(0) / 1_000_000.0
            }
        }
        // Without a title tag the file name without its extension is used, and a missing artist or
        // album becomes empty.
        return App_Song(
            -1L - place, place.toLong(), place + 1L, tags["INAM"] ?: file.nameWithoutExtension, tags["IART"].orEmpty(), tags["IPRD"].orEmpty(),
            App_MediaSource(""), App_MediaSource(""), seconds, EnjiPlayer.time((seconds * 1000).toLong()), false, 0, 0, file.path, 0, file.lastModified(),
            place.toLong(), false,
        )
    }

    companion object {
        /**
         * Extensions are compared lowercased, so a file ending in .MP3 counts.
         */
        val AUDIO = setOf("wav", "mp3", "flac", "m4a", "ogg", "aac")
    }
}
