package dev.bern.runtime

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity

/**
 * Platform clipboard read. [register] stores the application context that
 * [paste] reads the clipboard through.
 */
object BernClipboard {
    private var context: Context? = null

    fun register(activity: ComponentActivity) {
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
            ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                as? ClipboardManager ?: return
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) return
        // Non-text items such as URIs or intents are converted to text, not skipped.
        val text = clip.getItemAt(0).coerceToText(ctx)?.toString()
        if (!text.isNullOrEmpty()) then(text)
    }
}
