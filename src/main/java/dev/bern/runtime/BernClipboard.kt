package dev.bern.runtime

/**
 * Platform clipboard read. [register] stores the application context that
 * [paste] reads the clipboard through.
 */
object BernClipboard {
    private var context: android.content.Context? = null

    fun register(activity: androidx.activity.ComponentActivity) {
        // The application context outlives the activity, so this object never keeps the activity
        // alive.
        context = activity.applicationContext
    }

    /** Reads the clipboard's current text (first item's text, via
     *  `coerceToText`) and hands it to [then] — a silent no-op when no
     *  context is registered, there is no clip, the clip has zero items, or
     *  the text is empty. */
    fun paste(then: (String) -> Unit) {
        val ctx = context ?: return
        val clipboard =
            ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                as? android.content.ClipboardManager ?: return
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) return
        // Non-text items such as URIs or intents are converted to text, not skipped.
        val text = clip.getItemAt(0).coerceToText(ctx)?.toString()
        if (!text.isNullOrEmpty()) then(text)
    }
}
