package dev.bern.runtime

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/** What a shortcut recorder is handed: null when cancelled, "" when cleared, else the chord. */
typealias KeyInputResult = String?

/**
 * The registry of keyboard shortcuts and their dispatch.
 *
 * `Entry.active` gives a shortcut a second gate: an entry whose `active` returns
 * false is skipped by [handle].
 */
object BernShortcuts {
    private class Entry(val shortcut: String, val action: () -> Unit, val active: () -> Boolean)

    /** The allowed named keys, joined after any modifiers with `+`. */
    private val NAMED = listOf("space", "escape", "return", "tab", "delete", "up", "down", "left", "right", "home", "end", "pageup", "pagedown")

    // Keyed registry: registering an existing token replaces its entry.
    private val entries = LinkedHashMap<Any, Entry>()

    fun register(token: Any, shortcut: String, action: () -> Unit, active: () -> Boolean = { true }) {
        entries[token] = Entry(shortcut, action, active)
    }

    fun remove(token: Any) { entries.remove(token) }

    /** Bumped by [pressed] on every key-down. */
    var keys by mutableLongStateOf(0L)
        private set

    /**
     * Android also reports auto-repeat as ACTION_DOWN, so a held key keeps bumping this.
     */
    fun pressed(event: KeyEvent) { if (event.action == KeyEvent.ACTION_DOWN) keys += 1 }

    /** A direction arrow (D-pad up, down, left or right). */
    fun isArrow(event: KeyEvent) = event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT

    /**
     * The shortcut-recording interceptor: while non-null, every key is consumed and
     * the next recordable key-down is handed to it, after which it is cleared.
     */
    var recorder: ((String?) -> Unit)? = null
    /** Set when a Back key-down was consumed, so its key-up is consumed too. */
    private var tookBack = false

    /**
     * Dispatches a key event: to [recorder] while one is set, otherwise a key-down to
     * the last active entry whose chord matches. Returns whether the event was consumed.
     */
    fun handle(event: ComposeKeyEvent): Boolean {
        // Local copy: the property is cleared before the callback runs, and the callback may
        // install a new recorder.
        val recorder = recorder
        val keyCode = event.nativeKeyEvent.keyCode
        val back = keyCode == KeyEvent.KEYCODE_BACK
        // Checked before the recorder branch, so a Back that ended a recording also has its key-up
        // swallowed.
        if (back && event.type == KeyEventType.KeyUp && tookBack) { tookBack = false; return true }
        if (recorder != null) {
            if (event.type == KeyEventType.KeyDown) {
                val key = recorded(event, keyCode)
                if (key != null) {
                    this.recorder = null
                    if (back) tookBack = true
                    // "\u0000" marks Back/Escape: recording ends without a chord.
                    recorder(if (key == "\u0000") null else key)
                }
            }
            // While recording, every event is consumed, including key-ups and keys with no name.
            return true
        }
        if (event.type != KeyEventType.KeyDown) return false
        // On a TV, Back and play/pause stand in for Escape and Space.
        val reserved = if (BernHost.television) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> "escape"
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "space"
                else -> null
            }
        } else {
            null
        }
        // A key with no name is left unconsumed for others to handle.
        val name = reserved ?: keyName(keyCode) ?: return false
        val chord = buildList {
            // Ctrl and Meta both count as "cmd", so the two are interchangeable.
            if (event.isCtrlPressed || event.isMetaPressed) add("cmd")
            if (event.isAltPressed) add("alt")
            if (event.isShiftPressed) add("shift")
            add(name)
        }.joinToString("+")
        // The last matching entry wins. LinkedHashMap keeps a re-registered token at its original
        // position, so re-registering doesn't move it to the end.
        val entry = entries.values.lastOrNull {
            // Stored chords are brought into cmd form. For example, normalized "cmd+ctrl+k"
            // becomes "cmd+cmd+k" and then "cmd+k".
            it.shortcut.replace("ctrl+", "cmd+").replace("cmd+cmd+", "cmd+") == chord && it.active()
        } ?: return false
        // On a TV, Back can match as "escape". Its key-up must then be swallowed too.
        if (back) tookBack = true
        entry.action()
        return true
    }

    /** The chord recorded from a key-down: "\u0000" for Back and Escape, "" for a
     * bare Backspace, null for a key that has no name. */
    private fun recorded(event: ComposeKeyEvent, code: Int): String? {
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) return "\u0000"
        val key = keyName(code) ?: return null
        val mods = buildList {
            if (event.isCtrlPressed || event.isMetaPressed) add("cmd")
            if (event.isAltPressed) add("alt")
            if (event.isShiftPressed) add("shift")
        }
        // A bare Backspace gives "" rather than "delete". With modifiers held, it records as a
        // normal chord.
        if (key == "delete" && mods.isEmpty()) return ""
        return (mods + key).joinToString("+")
    }

    /**
     * Normalize a typed chord to lowercase tokens joined with `+`, modifiers in a fixed
     * order (cmd, ctrl, alt, shift) — "" for an empty chord, or null when it can't bind:
     * an unknown or repeated modifier, or a key that is neither [NAMED] nor a single
     * printable character.
     */
    fun normalized(text: String): String? {
        val parts = text.split("+").map { it.trim().lowercase() }
        // "".split("+") yields [""], so only blank text reaches this. Text like "+" splits into
        // two blanks and fails the modifier check.
        if (parts == listOf("")) return ""
        val key = parts.last()
        val modifiers = parts.dropLast(1)
        val order = listOf("cmd", "ctrl", "alt", "shift")
        if (modifiers.any { it !in order } || modifiers.toSet().size != modifiers.size) return null
        // Printable ASCII without space, which must be written as "space". A "+" key can't be
        // expressed, since it is the separator.
        val single = key.length == 1 && key[0].code in 0x21..0x7e
        if (!single && key !in NAMED) return null
        // Output uses the canonical order regardless of input order: "Shift+Cmd+K" becomes
        // "cmd+shift+k".
        return (order.filter { it in modifiers } + key).joinToString("+")
    }

    /**
     * Render a chord for display: `Ctrl`, `Alt`, `Shift` in that order, then the key's
     * label or its uppercased character. "" when the chord is empty or doesn't normalize.
     */
    fun display(text: String): String {
        val parts = normalized(text)?.takeIf { it.isNotEmpty() }?.split("+") ?: return ""
        val key = parts.last()
        val mods = parts.dropLast(1)
        val labels = mapOf(
            "escape" to "Esc", "return" to "Enter", "tab" to "Tab", "delete" to "Backspace",
            "up" to "↑", "down" to "↓", "left" to "←", "right" to "→",
            "home" to "Home", "end" to "End", "pageup" to "PgUp", "pagedown" to "PgDn",
        )
        val display = when (key) {
            "space" -> BernText.string("bern.shortcut.space")
            in labels -> labels.getValue(key)
            else -> key.uppercase()
        }
        return buildList {
            // cmd and ctrl both display as a single Ctrl, matching how [handle] treats them as
            // one.
            if ("cmd" in mods || "ctrl" in mods) add("Ctrl")
            if ("alt" in mods) add("Alt")
            if ("shift" in mods) add("Shift")
            add(display)
        }.joinToString("+")
    }

    /** Map a key to the shortcut token convention — named keys per [NAMED], punctuation
     * literal, a letter lowercased, a digit as-is. Unmapped keys → null. */
    private fun keyName(keyCode: Int): String? = when (keyCode) {
        KeyEvent.KEYCODE_SPACE -> "space"
        KeyEvent.KEYCODE_ESCAPE -> "escape"
        KeyEvent.KEYCODE_ENTER -> "return"
        KeyEvent.KEYCODE_TAB -> "tab"
        KeyEvent.KEYCODE_DEL -> "delete"
        KeyEvent.KEYCODE_DPAD_UP -> "up"
        KeyEvent.KEYCODE_DPAD_DOWN -> "down"
        KeyEvent.KEYCODE_DPAD_LEFT -> "left"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
        KeyEvent.KEYCODE_MOVE_HOME -> "home"
        KeyEvent.KEYCODE_MOVE_END -> "end"
        KeyEvent.KEYCODE_PAGE_UP -> "pageup"
        KeyEvent.KEYCODE_PAGE_DOWN -> "pagedown"
        KeyEvent.KEYCODE_COMMA -> ","
        KeyEvent.KEYCODE_PERIOD -> "."
        KeyEvent.KEYCODE_MINUS -> "-"
        KeyEvent.KEYCODE_EQUALS -> "="
        KeyEvent.KEYCODE_SLASH -> "/"
        KeyEvent.KEYCODE_SEMICOLON -> ";"
        KeyEvent.KEYCODE_APOSTROPHE -> "'"
        KeyEvent.KEYCODE_LEFT_BRACKET -> "["
        KeyEvent.KEYCODE_RIGHT_BRACKET -> "]"
        KeyEvent.KEYCODE_BACKSLASH -> "\\"
        KeyEvent.KEYCODE_GRAVE -> "`"
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> ('a' + (keyCode - KeyEvent.KEYCODE_A)).toString()
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ('0' + (keyCode - KeyEvent.KEYCODE_0)).toString()
        else -> null
    }
}
