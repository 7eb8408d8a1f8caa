package dev.bern.runtime

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File

/**
 * Files and folders handed to the app: opened with it (a view or send intent), or set on a
 * control. Takers register under a token; the newest one gets what is opened.
 */
object BernFiles {
    private val takers = LinkedHashMap<Any, Pair<String, (String) -> Unit>>()
    /** What was opened while nobody took it; handed to the next taker of its kind. */
    private var waiting: String? = null

    /** Reads the intent the activity was started with. */
    fun register(activity: ComponentActivity) {
        opened(activity.intent)
    }

    /** Takes the folder or file an intent opens, if it carries one. */
    fun opened(intent: Intent) {
        val uri: Uri = intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: return
        hand(uri.toString())
    }

    /** Registers [take] for references of [kinds] under [token]. */
    fun take(token: Any, kinds: String, take: (String) -> Unit) {
        takers[token] = kinds to take
        waiting?.takeIf { accepts(it, kinds) }?.let { waiting = null; take(it) }
    }

    fun unregister(token: Any) {
        takers.remove(token)
    }

    private fun hand(reference: String) {
        val taker = takers.values.lastOrNull { accepts(reference, it.first) }
        if (taker == null) waiting = reference else taker.second(reference)
    }

    /**
     * Whether [reference] is of [kinds]: "any", or a comma-separated list of "folder" and file
     * extensions ("mp3,flac").
     */
    fun accepts(reference: String, kinds: String): Boolean {
        if (kinds == "any") return true
        val uri = Uri.parse(reference)
        val name = uri.lastPathSegment.orEmpty()
        val folder = reference.endsWith("/") || (uri.scheme == "file" && File(uri.path.orEmpty()).isDirectory) ||
            (uri.scheme == "content" && uri.pathSegments.firstOrNull() == "tree")
        return kinds.split(',').map { it.trim().lowercase() }.any { kind ->
            if (kind == "folder") folder else !folder && name.lowercase().endsWith(".$kind")
        }
    }
}
