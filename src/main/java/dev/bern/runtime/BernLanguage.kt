package dev.bern.runtime

import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Holds the supported languages and the currently selected one as observable state. */
public object BernLanguage {
    public var supported: List<String> = emptyList()
        private set
    /**
     * Stays "en" until setup runs, whether or not "en" is supported.
     */
    public var current: String by mutableStateOf("en")
        private set

    /** Sets the supported languages and picks the initial one from the system locales, falling back to [default]. */
    internal fun setup(supported: List<String>, default: String) {
        BernLanguage.supported = supported
        current = initial(supported) ?: default
    }

    /** Returns the first supported language matching the system locale list, trying the full tag, language-script, then the language alone. */
    private fun initial(supported: List<String>): String? {
        val languages = LocaleList.getDefault()
        for (index in 0 until languages.size()) {
            val locale = languages[index]
            // Chinese locales often carry no script, so one is inferred from the region; zh-HK
            // tries "zh-HK", "zh-Hant", then "zh".
            val script = locale.script.ifEmpty {
                if (locale.language == "zh") {
                    if (locale.country in listOf("TW", "HK", "MO")) "Hant" else "Hans"
                } else ""
            }
            val tags = listOf(locale.toLanguageTag(), if (script.isEmpty()) locale.language else "${locale.language}-$script", locale.language)
            // Matching ignores case but returns the supported entry's own spelling; an earlier
            // system locale wins over a later one.
            tags.firstNotNullOfOrNull { tag -> supported.firstOrNull { it.equals(tag, ignoreCase = true) } }?.let { return it }
        }
        return null
    }

    /** Switches to [language] if it is supported; returns whether it did. */
    public fun select(language: String): Boolean {
        // Unlike the system-locale matching, this check is case-sensitive.
        if (language !in supported) return false
        current = language
        return true
    }

    /** Locale of the current language. */
    public val locale: Locale
        get() = Locale.forLanguageTag(current)

    /** Name of [language] in that language, with its first letter capitalized. */
    public fun autonym(language: String): String {
        if (language == "zh-Hans") return "简体中文"
        if (language == "zh-Hant") return "繁體中文"
        val locale = Locale.forLanguageTag(language)
        val name = locale.getDisplayName(locale)
        return name.replaceFirstChar { it.titlecase(locale) }
    }
}
