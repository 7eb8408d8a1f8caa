/*
 * Lists the four search categories, each serialized as its ordinal and given a display label
 * looked up by text key.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_SearchKind : BernLabeled {
  Songs,
  Albums,
  Artists,
  Playlists;

  val bernName: String get() = name

  override val bernLabel: String
    get() = when (this) {
      Songs -> BernText.string("SearchKind.Songs")
      Albums -> BernText.string("SearchKind.Albums")
      Artists -> BernText.string("SearchKind.Artists")
      Playlists -> BernText.string("SearchKind.Playlists")
    }

  fun encode(writer: BernWriter) {
    // The ordinal ties the wire format to declaration order, so Artists is written as 2 and decode
    // maps 2 back to Artists; reordering the entries would break stored data.
    writer.u32(ordinal)
  }

  companion object {
    /**
     * Matches the exact enum name, case-sensitively; an unknown name yields null instead of
     * throwing.
     */
    fun fromBernName(name: String): App_SearchKind? = entries.firstOrNull { it.name == name }

    @Throws(BernDecodeError::class)
    fun decode(reader: BernReader): App_SearchKind {
      val tag = reader.u32()
      return when (tag) {
        0 -> Songs
        1 -> Albums
        2 -> Artists
        3 -> Playlists
        else -> throw BernDecodeError("invalid SearchKind")
      }
    }
  }
}
