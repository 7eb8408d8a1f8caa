/*
 * Holds a snapshot of recommendation data and converts it to and from the Bern binary format.
 * encode writes the fields in declaration order, with each list written as a u32 count followed by
 * its items, and decode must read them back in exactly that order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_RecommendState(
  val available: Boolean,
  val dayPart: App_DayPart,
  val daily: List<App_Song>,
  val hasDaily: Boolean,
  val picks: List<App_Playlist>,
  val loading: Boolean
) {
  /**
   * Field order here is the wire format; reordering or adding a write without the same change in
   * decode misaligns every later read.
   */
  fun encode(writer: BernWriter) {
    writer.bool(available)
    dayPart.encode(writer)
    writer.u32(daily.size)
    for (item in daily) { item.encode(writer) }
    writer.bool(hasDaily)
    writer.u32(picks.size)
    for (item in picks) { item.encode(writer) }
    writer.bool(loading)
  }

  companion object {
    @Throws(BernDecodeError::class)
    fun decode(reader: BernReader): App_RecommendState {
      val available = reader.bool()
      val dayPart = App_DayPart.decode(reader)
      val dailyCount = reader.u32()
      // A negative count is rejected before ArrayList is sized, since a negative capacity would
      // throw IllegalArgumentException rather than BernDecodeError.
      if (dailyCount < 0) throw BernDecodeError("invalid list length")
      val daily = ArrayList<App_Song>(dailyCount)
      for (i in 0 until dailyCount) {
        daily.add(App_Song.decode(reader))
      }
      val hasDaily = reader.bool()
      val picksCount = reader.u32()
      if (picksCount < 0) throw BernDecodeError("invalid list length")
      val picks = ArrayList<App_Playlist>(picksCount)
      for (i in 0 until picksCount) {
        picks.add(App_Playlist.decode(reader))
      }
      val loading = reader.bool()
      return App_RecommendState(available, dayPart, daily, hasDaily, picks, loading)
    }
  }
}
