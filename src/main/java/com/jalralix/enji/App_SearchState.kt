/*
 * Holds a snapshot of the search screen's state and converts it to and from a Bern binary stream.
 * encode writes the fields in declaration order, and decode reads them back in that same order.
 * Nested values are handled by App_SearchKind, App_Song, App_Album, App_Artist, App_Playlist and
 * App_SearchWord. Fields are matched by position only, so both methods must change together.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

/**
 * The has* flags and noResults are stored as separate fields and round-trip exactly as written.
 * Neither method recomputes them from the list sizes, so callers must keep them consistent with
 * the lists.
 */
data class App_SearchState(
  val netease: Boolean,
  val kind: App_SearchKind,
  val searched: String,
  val searchTick: Long,
  val searching: Boolean,
  val results: List<App_Song>,
  val albumResults: List<App_Album>,
  val artistResults: List<App_Artist>,
  val playlistResults: List<App_Playlist>,
  val localResults: List<App_Song>,
  val hasLocalResults: Boolean,
  val noResults: Boolean,
  val recent: List<App_SearchWord>,
  val hasRecent: Boolean,
  val hot: List<App_SearchWord>,
  val hasHot: Boolean,
  val loading: Boolean
) {
  fun encode(writer: BernWriter) {
    writer.bool(netease)
    kind.encode(writer)
    writer.text(searched)
    writer.i64(searchTick)
    writer.bool(searching)
    // Each list is written as a u32 count followed by its elements. For example, two songs give
    // u32(2) and then two App_Song encodings, while an empty list writes only u32(0).
    writer.u32(results.size)
    for (item in results) {
      item.encode(writer)
    }
    writer.u32(albumResults.size)
    for (item in albumResults) {
      item.encode(writer)
    }
    writer.u32(artistResults.size)
    for (item in artistResults) {
      item.encode(writer)
    }
    writer.u32(playlistResults.size)
    for (item in playlistResults) {
      item.encode(writer)
    }
    writer.u32(localResults.size)
    for (item in localResults) {
      item.encode(writer)
    }
    // These two flags sit between localResults and recent. decode reads them at the same position,
    // so moving either write shifts every field after it.
    writer.bool(hasLocalResults)
    writer.bool(noResults)
    writer.u32(recent.size)
    for (item in recent) {
      item.encode(writer)
    }
    writer.bool(hasRecent)
    writer.u32(hot.size)
    for (item in hot) {
      item.encode(writer)
    }
    writer.bool(hasHot)
    writer.bool(loading)
  }

  companion object {
    /**
     * Reads the fields strictly in the order encode wrote them. Each list is filled as a mutable
     * list and then passed to the constructor.
     */
    fun decode(reader: BernReader): App_SearchState {
      val netease = reader.bool()
      val kind = App_SearchKind.decode(reader)
      val searched = reader.text()
      val searchTick = reader.i64()
      val searching = reader.bool()
      val resultsCount = reader.u32()
      // A negative count is rejected with BernDecodeError before any element is read. A count of
      // zero leaves the list empty. The same guard repeats for every list below.
      if (resultsCount < 0) throw BernDecodeError("invalid list length")
      var results = mutableListOf<App_Song>()
      for (i in 0 until resultsCount) {
        results += App_Song.decode(reader)
      }
      val albumResultsCount = reader.u32()
      if (albumResultsCount < 0) throw BernDecodeError("invalid list length")
      var albumResults = mutableListOf<App_Album>()
      for (i in 0 until albumResultsCount) {
        albumResults += App_Album.decode(reader)
      }
      val artistResultsCount = reader.u32()
      if (artistResultsCount < 0) throw BernDecodeError("invalid list length")
      var artistResults = mutableListOf<App_Artist>()
      for (i in 0 until artistResultsCount) {
        artistResults += App_Artist.decode(reader)
      }
      val playlistResultsCount = reader.u32()
      if (playlistResultsCount < 0) throw BernDecodeError("invalid list length")
      var playlistResults = mutableListOf<App_Playlist>()
      for (i in 0 until playlistResultsCount) {
        playlistResults += App_Playlist.decode(reader)
      }
      val localResultsCount = reader.u32()
      if (localResultsCount < 0) throw BernDecodeError("invalid list length")
      var localResults = mutableListOf<App_Song>()
      for (i in 0 until localResultsCount) {
        localResults += App_Song.decode(reader)
      }
      val hasLocalResults = reader.bool()
      val noResults = reader.bool()
      val recentCount = reader.u32()
      if (recentCount < 0) throw BernDecodeError("invalid list length")
      var recent = mutableListOf<App_SearchWord>()
      for (i in 0 until recentCount) {
        recent += App_SearchWord.decode(reader)
      }
      val hasRecent = reader.bool()
      val hotCount = reader.u32()
      if (hotCount < 0) throw BernDecodeError("invalid list length")
      var hot = mutableListOf<App_SearchWord>()
      for (i in 0 until hotCount) {
        hot += App_SearchWord.decode(reader)
      }
      val hasHot = reader.bool()
      val loading = reader.bool()
      return App_SearchState(netease, kind, searched, searchTick, searching, results, albumResults, artistResults, playlistResults, localResults, hasLocalResults, noResults, recent, hasRecent, hot, hasHot, loading)
    }
  }
}
