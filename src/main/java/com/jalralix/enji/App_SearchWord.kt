/*
 * Carries one search word entry and serializes it as two i64 values, two text values and a bool,
 * which decode reads back in exactly that order.
 */
package com.jalralix.enji

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernWriter

data class App_SearchWord(
  val key: Long,
  val rank: Long,
  val word: String,
  val note: String,
  val top: Boolean
) {
  fun encode(writer: BernWriter) {
    writer.i64(key)
    writer.i64(rank)
    writer.text(word)
    writer.text(note)
    writer.bool(top)
  }

  companion object {
    fun decode(reader: BernReader): App_SearchWord {
      val key = reader.i64()
      val rank = reader.i64()
      val word = reader.text()
      val note = reader.text()
      val top = reader.bool()
      return App_SearchWord(key, rank, word, note, top)
    }
  }
}
