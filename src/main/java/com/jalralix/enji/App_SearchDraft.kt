/*
 * Keeps a search draft's query text and finding flag as Compose-observable state tied to a Bern
 * session window, with field indexes 0 and 1 under slot 2.
 */
package com.jalralix.enji

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernSessionState

class App_SearchDraft : BernSessionState(2) {
  var query: String
    get() = bernQuery
    set(value) {
      // With no window, the assignment is dropped; the local value changes only when window.set
      // returns true.
      val window = window ?: return
      if (window.set(2, 0, { writer -> writer.text(value) })) bernQuery = value
    }
  var finding: Boolean
    get() = bernFinding
    set(value) {
      val window = window ?: return
      if (window.set(2, 1, { writer -> writer.bool(value) })) bernFinding = value
    }
  private var bernQuery: String by mutableStateOf("")
  private var bernFinding: Boolean by mutableStateOf(false)

  @Throws(BernDecodeError::class)
  override fun load(reader: BernReader) {
    // Reads in the same index order the setters use and bypasses the window, so loaded values are
    // not written back.
    bernQuery = reader.text()
    bernFinding = reader.bool()
  }
}
