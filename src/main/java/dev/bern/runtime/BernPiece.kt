/*
 * Pieces of a parsed message: literal text, named values, dates and durations with patterns, and
 * plural branches keyed by string holding nested pieces.
 */
package dev.bern.runtime

sealed class BernPiece {
  data class Text(val text: String) : BernPiece()
  data class Value(val name: String) : BernPiece()
  data class Date(val name: String, val pattern: String) : BernPiece()
  data class Duration(val name: String, val pattern: String) : BernPiece()
  data class Plural(val name: String, val branches: List<Pair<String, List<BernPiece>>>) : BernPiece()
  data object Hash : BernPiece()
}
