/*
 * Lists the three shelves and maps each one to a text label, its enum name and a u32 tag on the
 * Bern stream.
 */
package com.jalralix.enji

import dev.bern.runtime.BernDecodeError
import dev.bern.runtime.BernLabeled
import dev.bern.runtime.BernReader
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWriter

enum class App_Shelf : BernLabeled {
  Mine,
  Local,
  History;

  public override val bernLabel: String
    get() = when (this) {
      App_Shelf.Mine -> BernText.string("Shelf.Mine")
      App_Shelf.Local -> BernText.string("Shelf.Local")
      App_Shelf.History -> BernText.string("Shelf.History")
    }

  public val bernName: String
    get() = name

  public fun encode(writer: BernWriter) {
    // The tag is the ordinal, so Mine is 0, Local is 1 and History is 2. Reordering the entries
    // changes the stored values and must stay matched with decode.
    writer.u32(ordinal)
  }

  public companion object {
    /**
     * Returns null when no entry's name matches.
     */
    public fun fromBernName(name: String): App_Shelf? = entries.firstOrNull { it.bernName == name }

    public fun decode(reader: BernReader): App_Shelf = when (reader.u32()) {
      0 -> App_Shelf.Mine
      1 -> App_Shelf.Local
      2 -> App_Shelf.History
      else -> throw BernDecodeError("invalid Shelf")
    }
  }
}
