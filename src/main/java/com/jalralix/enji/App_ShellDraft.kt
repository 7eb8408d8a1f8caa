/*
 * Keeps the shell's current page as Compose state backed by a session window. Writes go through
 * the window first, while load replaces the page straight from a decoded stream.
 */
package com.jalralix.enji

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.bern.runtime.BernReader
import dev.bern.runtime.BernSessionState

public class App_ShellDraft : BernSessionState(0) {
  private var bern_page: App_Page by mutableStateOf(App_Page.Home)

  /**
   * When no window is attached, the setter's check sees null rather than true and returns, so the
   * assignment is ignored.
   */
  public var page: App_Page
    get() = bern_page
    set(value) {
      // Local state only changes once the window has accepted the new value.
      if (window?.set(0, 0) { writer -> value.encode(writer) } != true) return
      bern_page = value
    }

  override fun load(reader: BernReader) {
    // Sets the backing state directly without going through the window, so loading never writes
    // the page back.
    bern_page = App_Page.decode(reader)
  }
}
