/*
 * Turns a message template into BernPiece lists with one cursor that message, placeholder and word
 * all advance. message gathers text, '#' markers and placeholders until the end or, inside a
 * plural branch, until a '}' it leaves for the caller to skip. placeholder reads name, kind and
 * style, or plural branches, calling message again for each branch body.
 */
package dev.bern.runtime

class BernTextParser(private val chars: String) {
    /**
     * Index of the next unread character, shared by all methods, so an instance parses its
     * template once.
     */
    private var at = 0

    /**
     * Stops before the first stop character or at the end, and trims the result.
     */
    private fun word(stops: String): String {
        val start = at
        while (at < chars.length && chars[at] !in stops) at++
        return chars.substring(start, at).trim()
    }

    fun message(branch: Boolean): List<BernPiece> {
        val pieces = mutableListOf<BernPiece>()
        while (at < chars.length) {
            val char = chars[at]
            val next = chars.getOrNull(at + 1)
            when {
                char == '{' && next == '{' -> {
                    push(pieces, '{')
                    at += 2
                }
                // In a branch this check precedes the '}}' escape, so any '}' ends the branch.
                char == '}' && branch -> return pieces
                char == '}' && next == '}' -> {
                    push(pieces, '}')
                    at += 2
                }
                // '#' is a marker only inside plural branches; at top level it stays text.
                char == '#' && branch -> {
                    pieces.add(BernPiece.Hash)
                    at += 1
                }
                char == '{' -> {
                    at += 1
                    pieces.add(placeholder())
                }
                else -> {
                    push(pieces, char)
                    at += 1
                }
            }
        }
        return pieces
    }

    private fun push(pieces: MutableList<BernPiece>, char: Char) {
        val last = pieces.lastOrNull()
        // Adjacent characters merge into one Text piece.
        if (last is BernPiece.Text) pieces[pieces.size - 1] = BernPiece.Text(last.text + char)
        else pieces.add(BernPiece.Text(char.toString()))
    }

    private fun placeholder(): BernPiece {
        val name = word(",{}")
        // "{count}" has no comma, so the closing brace is skipped and a plain Value results.
        if (at >= chars.length || chars[at] != ',') {
            at += 1
            return BernPiece.Value(name)
        }
        at += 1
        val kind = word(",{}")
        at += 1
        if (kind != "plural") {
            val style = word("{}")
            at += 1
            // Any kind other than "date" becomes a Duration, as in "{t, duration, m:ss}".
            return if (kind == "date") BernPiece.Date(name, style) else BernPiece.Duration(name, style)
        }
        val branches = mutableListOf<Pair<String, List<BernPiece>>>()
        while (true) {
            while (at < chars.length && chars[at].isWhitespace()) at += 1
            if (at >= chars.length || chars[at] == '}') break
            // Each branch is a key then a braced body, as in "=0 {none} other {# items}"; the
            // increments skip its opening and closing braces.
            val key = word("{}")
            at += 1
            branches.add(key to message(true))
            at += 1
        }
        // Skips the '}' that closes the whole plural.
        at += 1
        return BernPiece.Plural(name, branches)
    }
}
