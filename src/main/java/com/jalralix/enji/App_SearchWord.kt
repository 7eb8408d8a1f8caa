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
  /**
   * Fixed layout with no length prefix or tags: key, rank, word, note, top. Decode reads them back
   * in this exact order.
   */
  fun encode(writer: BernWriter) {
    writer.i64(this@App_SearchWord.key)
    writer.i64(this@App_SearchWord.rank)
    writer.text(this@App_SearchWord.word)
    writer.text(this@App_SearchWord.note)
    writer.bool(this@App_SearchWord.top)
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
