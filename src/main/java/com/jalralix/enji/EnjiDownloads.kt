/*
 * Commands 66 and 67 download a song: 66 takes it from a source by index, and 67 takes the song
 * playing now. download adds a download entry at progress 0 and asks the service for the song's
 * URL at the current quality. It then fetches that URL into the phone folder and writes each
 * progress step back into the state. Only when the fetch succeeds is the file's path stored in
 * files and the song flagged as downloaded in every song list the state holds.
 */
package com.jalralix.enji

import dev.bern.runtime.BernCommandFailure
import dev.bern.runtime.BernReader
import java.io.File

/**
 * Downloads (commands 66 and 67): a song's audio is fetched from the service into the phone's
 * music folder, its progress shown; the song is then marked downloaded and plays from the file.
 */
class EnjiDownloads(private val engine: EnjiEngine) {
    private val service get() = engine.service
    /** The downloaded songs' files, by song id. */
    val files = HashMap<Long, String>()

    fun command(number: Int, params: BernReader) {
        val song = when (number) {
            // The source is decoded before the index is read, so the params hold them in that
            // order. An index past the end of the list gives null, which leads to the failure
            // below.
            66 -> App_Source.decode(params).let { source -> engine.songs(source).getOrNull(params.i64().toInt()) }
            else -> engine.enji.current
        } ?: throw BernCommandFailure("invalid_params", "no such song")
        // Songs with an id below zero are refused as well; unmatched local files carry such ids.
        if (song.unavailable || song.id < 0) throw BernCommandFailure("unavailable", "“${song.name}” can't be downloaded")
        download(song)
    }

    private fun download(song: App_Song) {
        // Any earlier entry for the same song is dropped first, so a retry leaves a single entry,
        // now last, starting again at 0.
        engine.update { copy(downloads = downloads.filter { it.id != song.id } + App_Download(song.id, song.name, song.artists, 0.0), hasDownloads = true) }
        service.call("/song/url", mapOf("id" to song.id.toString(), "quality" to engine.enji.quality.name.lowercase())) { answer, failure ->
            if (answer == null) return@call engine.showError(failure!!.message)
            val folder = File(engine.enji.phoneFolder).apply { mkdirs() }
            // The extension is whatever follows the URL's last dot. Swapping slashes keeps a name
            // from pointing into a subfolder: artists "A/B" and name "Song" give "A_B - Song.mp3".
            val file = File(folder, "${song.artists} - ${song.name}.${answer.getString("url").substringAfterLast('.')}".replace('/', '_'))
            service.fetch(answer.getString("url"), file, { progress -> progress(song.id, progress) }) { problem ->
                if (problem != null) return@fetch engine.showError(problem.message ?: problem.toString())
                files[song.id] = file.path
                progress(song.id, 1.0)
                // The current song is wrapped in a one-item list so that this same helper can mark
                // it.
                fun List<App_Song>.marked() = map { if (it.id == song.id) it.copy(downloaded = true) else it }
                engine.update {
                    copy(openedSongs = openedSongs.marked(), albumSongs = albumSongs.marked(), artistSongs = artistSongs.marked(),
                        queue = queue.marked(), current = current?.let { listOf(it).marked().first() })
                }
            }
        }
    }

    private fun progress(id: Long, progress: Double) = engine.update { copy(downloads = downloads.map { if (it.id == id) it.copy(progress = progress) else it }) }
}
