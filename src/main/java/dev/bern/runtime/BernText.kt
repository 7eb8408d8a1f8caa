/*
 * Looks up translated strings for the current BernLanguage and fills them either positionally
 * through String.format or by name through a brace-based message syntax. Named formatting parses
 * each template once with BernTextParser, caches the pieces, and renders them in write, which
 * picks plural branches, prints dates from pattern letters and splits seconds into units. Until
 * load fills the per-language tables, every lookup returns its key.
 */
package dev.bern.runtime

import android.content.Context
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round
import org.json.JSONObject

object BernText {
    /**
     * Falls back to the key itself when the language has no table or the table lacks the key.
     */
    fun string(key: String): String =
        tables[BernLanguage.current]?.get(key) ?: key

    fun format(key: String, arguments: List<String>): String =
        String.format(BernLanguage.locale, string(key), *arguments.toTypedArray())

    fun format(key: String, arguments: Map<String, BernArg>): String {
        val template = string(key)
        // The cache is keyed by template text, not message key, so identical texts in different
        // languages share one parse.
        val pieces = messages.getOrPut(template) { BernTextParser(template).message(false) }
        return write(pieces, BernLanguage.current, arguments, null)
    }

    fun arg(value: String): BernArg = BernArg.Text(value)
    fun arg(value: Double): BernArg = BernArg.Number(value, text(value))
    fun arg(value: Long): BernArg = BernArg.Number(value.toDouble(), text(value))
    fun arg(value: Int): BernArg = BernArg.Number(value.toDouble(), text(value.toLong()))
    fun arg(value: Boolean): BernArg = BernArg.Text(text(value))
    fun arg(value: BernLabeled): BernArg = BernArg.Text(text(value))

    fun text(value: String): String = value
    /**
     * Whole values under 1e15 in magnitude print without a fraction: 3.0 gives "3", 2.5 gives
     * "2.5", 1e16 gives "1.0E16".
     */
    fun text(value: Double): String =
        if (value == round(value) && abs(value) < 1e15) value.toLong().toString()
        else value.toString()
    fun text(value: Long): String = value.toString()
    fun text(value: Boolean): String = value.toString()
    fun text(value: BernLabeled): String = value.bernLabel

    /**
     * Replaces all tables at once, reading bern/texts/<language>.json from the assets for each
     * language; if any asset is missing, assets.open throws and the old tables stay.
     */
    internal fun load(context: Context, languages: List<String>) {
        tables = languages.associateWith { language ->
            val text = context.assets.open("bern/texts/$language.json").use {
                it.readBytes().toString(Charsets.UTF_8)
            }
            val json = JSONObject(text)
            buildMap {
                for (key in json.keys()) put(key, json.getString(key))
            }
        }
    }

    private var tables: Map<String, Map<String, String>> = emptyMap()
    private val messages = HashMap<String, List<BernPiece>>()

    /**
     * hash is the text written for '#' pieces, the digits of the innermost enclosing plural, or
     * null at top level so a '#' there writes nothing.
     */
    private fun write(
        pieces: List<BernPiece>,
        language: String,
        arguments: Map<String, BernArg>,
        hash: String?,
    ): String {
        val out = StringBuilder()
        for (piece in pieces) when (piece) {
            is BernPiece.Text -> out.append(piece.text)
            is BernPiece.Hash -> out.append(hash ?: "")
            is BernPiece.Value -> when (val value = arguments[piece.name]) {
                is BernArg.Text -> out.append(value.text)
                is BernArg.Number -> out.append(value.text)
                is BernArg.Date -> out.append("${value.year}-${pad2(value.month)}-${pad2(value.day)}")
                null -> {}
            }
            is BernPiece.Plural -> {
                val (count, digits) = number(arguments[piece.name])
                val exact = "=${text(count)}"
                val category = pluralCategory(language, count)
                // An exact branch wins over the plural category, which wins over "other"; with
                // none the plural writes nothing. For count 1.0 in "en", "=1" is tried first (text
                // drops the fraction), then "one".
                val branch = piece.branches.firstOrNull { it.first == exact }
                    ?: piece.branches.firstOrNull { it.first == category }
                    ?: piece.branches.firstOrNull { it.first == "other" }
                if (branch != null) out.append(write(branch.second, language, arguments, digits))
            }
            is BernPiece.Date ->
                (arguments[piece.name] as? BernArg.Date)?.let {
                    out.append(formatDate(piece.pattern, it.year, it.month, it.day))
                }
            is BernPiece.Duration ->
                out.append(formatDuration(piece.pattern, number(arguments[piece.name]).first))
        }
        return out.toString()
    }

    /**
     * Unparsable text counts as 0 but keeps its text for '#'; a missing or date argument gives 0
     * and empty text.
     */
    private fun number(arg: BernArg?): Pair<Double, String> = when (arg) {
        is BernArg.Number -> arg.value to arg.text
        is BernArg.Text -> (arg.text.toDoubleOrNull() ?: 0.0) to arg.text
        else -> 0.0 to ""
    }

    // Languages without a singular form always fall into "other".
    private fun pluralCategory(language: String, number: Double): String {
        // Only the part before the first '-' or '_' counts, so "ja_JP" matches "ja".
        val base = language.split('-', '_').first()
        val fixed = if (base == "zh" || base == "ja" || base == "ko" ||
            base == "vi" || base == "th" || base == "id" || base == "ms"
        ) "other" else ""
        // Elsewhere only exactly 1.0 is "one"; 0, 1.5 and 2 are "other".
        if (fixed.isEmpty() && number == 1.0) return "one"
        return "other"
    }

    /**
     * Only 0 to 9 gain a leading zero; negatives print as they are.
     */
    private fun pad2(value: Long): String =
        if (value in 0..9) "0$value" else value.toString()

    /**
     * Groups consecutive identical ASCII letters with their lengths; every other character is a
     * run of one, so "yyyy-MM-dd" gives (y,4), (-,1), (M,2), (-,1), (d,2).
     */
    private fun runs(pattern: String): List<Pair<Char, Int>> {
        val out = mutableListOf<Pair<Char, Int>>()
        for (char in pattern) {
            val last = out.lastOrNull()
            if (last != null && last.first == char && (char in 'a'..'z' || char in 'A'..'Z')) {
                out[out.size - 1] = char to last.second + 1
            } else {
                out.add(char to 1)
            }
        }
        return out
    }

    // Day of the week, with Monday as 0.
    private fun weekday(year: Long, month: Long, day: Long): Long {
        val offsets = longArrayOf(0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4)
        var y = year
        val m = month.coerceIn(1, 12)
        if (m < 3) y -= 1
        return ((y + y.floorDiv(4) - y.floorDiv(100) + y.floorDiv(400) +
            offsets[(m - 1).toInt()] + day).mod(7L) + 6) % 7
    }

    /**
     * Run length picks the form: yy gives two year digits, other y runs the full year; M and MM
     * the number, MMM a short and longer runs a long month name from the tables; dd or longer pads
     * the day; EEE a short weekday, other E runs a long one. Other characters copy through
     * run-length times.
     */
    private fun formatDate(pattern: String, year: Long, month: Long, day: Long): String {
        val out = StringBuilder()
        for ((char, count) in runs(pattern)) when {
            char == 'y' && count == 2 -> out.append(pad2(year.mod(100L)))
            char == 'y' -> out.append(year)
            char == 'M' && count == 1 -> out.append(month)
            char == 'M' && count == 2 -> out.append(pad2(month))
            char == 'M' && count == 3 -> out.append(string("bern.date.month.$month"))
            char == 'M' -> out.append(string("bern.date.month_long.$month"))
            char == 'd' && count == 1 -> out.append(day)
            char == 'd' -> out.append(pad2(day))
            // Weekday keys start at 1, so Monday looks up bern.date.weekday.1.
            char == 'E' && count == 3 -> out.append(string("bern.date.weekday.${weekday(year, month, day) + 1}"))
            char == 'E' -> out.append(string("bern.date.weekday_long.${weekday(year, month, day) + 1}"))
            else -> repeat(count) { out.append(char) }
        }
        return out.toString()
    }

    /**
     * Negative and non-finite seconds become 0 and fractions are dropped. A unit keeps what no
     * larger unit in the pattern takes: 3725 seconds give "1:02:05" for "h:mm:ss" but "62:05" for
     * "m:ss".
     */
    private fun formatDuration(pattern: String, seconds: Double): String {
        val total = if (seconds.isFinite()) floor(max(0.0, seconds)).toLong() else 0L
        val hours = 'h' in pattern
        val minutes = 'm' in pattern
        val out = StringBuilder()
        for ((char, count) in runs(pattern)) {
            val value = when (char) {
                'h' -> total / 3600
                'm' -> if (hours) (total % 3600) / 60 else total / 60
                's' -> if (hours || minutes) total % 60 else total
                else -> null
            }
            // Only a run of exactly two pads, so "hh" shows 0 as "00" but "hhh" shows "0"; other
            // letters repeat as literals.
            if (value != null) out.append(if (count == 2) pad2(value) else value.toString())
            else repeat(count) { out.append(char) }
        }
        return out.toString()
    }
}
