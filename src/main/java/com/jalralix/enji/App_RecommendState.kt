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
   * Field order here is the wire format and must mirror decode exactly; each list is written as a
   * u32 count followed by its items.
   */
  fun encode(writer: BernWriter) {
    writer.bool(available)
    dayPart.encode(writer)
    writer.u32(daily.size)
    for (item0 in daily) { item0.encode(writer) }
    writer.bool(hasDaily)
    writer.u32(picks.size)
    for (item0 in picks) { item0.encode(writer) }
    writer.bool(loading)
  }

  companion object {
    @Throws(BernDecodeError::class)
    fun decode(reader: BernReader): App_RecommendState {
      val arg0 = reader.bool()
      val arg1 = App_DayPart.decode(reader)
      val count2 = reader.u32()
      // A negative count is rejected before it sizes the ArrayList, which would otherwise throw.
      if (count2 < 0) throw BernDecodeError("invalid list length")
      val arg2 = ArrayList<App_Song>(count2)
      for (i in 0 until count2) {
        arg2.add(App_Song.decode(reader))
      }
      val arg3 = reader.bool()
      val count4 = reader.u32()
      if (count4 < 0) throw BernDecodeError("invalid list length")
      val arg4 = ArrayList<App_Playlist>(count4)
      for (i in 0 until count4) {
        arg4.add(App_Playlist.decode(reader))
      }
      val arg5 = reader.bool()
      return App_RecommendState(arg0, arg1, arg2, arg3, arg4, arg5)
    }
  }
}
