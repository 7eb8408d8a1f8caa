package dev.bern.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class BernPaletteState(val dismiss: () -> Unit) {
  val entries = mutableStateMapOf<Any, BernPaletteEntry>()
  var current by mutableStateOf<Any?>(null)

  /**
   * Position order, not insertion order, defines "first" and "last" for move.
   */
  private fun ordered(): List<Any> = entries.entries.sortedBy { it.value.top }.map { it.key }

  /**
   * Walks candidates top to bottom by [step], clamped at the ends. With no
   * current candidate, a forward step picks the first and a backward one the last.
   */
  fun move(step: Int) {
    val ids = ordered()
    if (ids.isEmpty()) return
    // -1 when current is null or its entry has since been removed; both restart from an end.
    val index = ids.indexOf(current)
    current = if (index < 0) (if (step > 0) ids.first() else ids.last())
    else ids[(index + step).coerceIn(0, ids.lastIndex)]
  }

  /**
   * True only when current maps to a live entry, whose action has then run.
   */
  fun choose(): Boolean = current?.let { entries[it] }?.also { it.activate() } != null

  /** Arrows move the highlight and Enter runs it; true when the key was used. */
  fun onKey(event: KeyEvent): Boolean = event.type == KeyEventType.KeyDown && when (event.key) {
    Key.DirectionDown -> { move(1); true }
    Key.DirectionUp -> { move(-1); true }
    Key.Enter, Key.NumPadEnter -> choose()
    else -> false
  }
}
