package dev.bern.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Carries the engine's calls back into the host. Each one is posted to the main looper, so the
 * host sees them after the call that caused them returns, in the order the engine made them.
 */
class BernBridge(val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    /** Runs [block] on the main looper, after what is already queued there. */
    fun post(block: () -> Unit) { main.post(block) }

    fun state(bytes: ByteArray) = post { BernHost.receiveState(bytes) }
    fun reply(token: Long, bytes: ByteArray) = post { BernHost.receiveReply(token, bytes) }
    fun query(subscription: Long, bytes: ByteArray) = post { BernHost.receiveQuery(subscription, bytes) }
    fun session(request: Long, bytes: ByteArray) = post { BernHost.receiveSessionRequest(request, bytes) }
    fun media(bytes: ByteArray) = post { BernMedia.receive(bytes) }
    fun perform(bytes: ByteArray) = post { BernMedia.backend.perform(bytes) }
    fun overlayShow(id: String, json: String) = post { BernOverlay.show(context, id, json) }
    fun overlayHide(id: String) = post { BernOverlay.hide(context, id) }
    fun nowPlaying(title: String, text: String, playing: Boolean) = post { BernNowPlaying.show(context, title, text, playing) }
    fun nowPlayingEnded() = post { BernNowPlaying.hide(context) }
}
