/*
 * Wraps a media3 ExoPlayer for one id and pushes a binary state snapshot to BernNative.mediaEvent
 * after each command and player event, and every 500 ms while playing. The listener, the ticker
 * and the commands all feed the same report method. Snapshots carry the version last set by load
 * or unload. Call release to stop the ticker and free the player.
 */
package dev.bern.runtime

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceIn

internal class BernExoPlayer(private val id: String, context: Context) {

    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    /// The last media operation this holder has applied.
    var version = 0L
        private set
    private var volume = 1.0
    private var muted = false
    /**
     * Set by play, or when report sees playback running. Cleared by load and unload. It turns
     * buffering into Loading or Buffering, and a stopped player into Paused or Ready.
     */
    private var started = false

    private val main = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            report()
            // Reposts only while playing, so position updates stop on pause.
            if (player.isPlaying) main.postDelayed(this, 500)
        }
    }

    init {
        player.playWhenReady = false
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                report()
                if (player.isPlaying) {
                    // Removing first keeps one pending ticker even when many events arrive.
                    main.removeCallbacks(ticker)
                    main.postDelayed(ticker, 500)
                }
            }
        })
    }

    fun load(uri: Uri, version: Long) {
        this.version = version
        started = false
        player.playWhenReady = false
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        report()
    }

    fun unload(version: Long) {
        this.version = version
        started = false
        player.stop()
        player.clearMediaItems()
        report()
    }

    fun play() {
        // Seeking to 0 makes play replay finished media.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        started = true
        player.play()
    }

    fun pause() { player.pause() }

    fun seek(positionMs: Long) {
        player.seekTo(positionMs)
        report()
    }

    fun setVolume(volume: Double) {
        // For example, 1.4 is stored as 1.0.
        this.volume = volume.coerceIn(0.0, 1.0)
        apply()
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        apply()
    }

    private fun apply() {
        // Mute zeroes only the player volume and keeps the stored volume, so unmuting restores it.
        player.volume = if (muted) 0f else volume.toFloat()
        report()
    }

    fun release() {
        main.removeCallbacks(ticker)
        player.release()
    }

    private fun report() {
        val error = player.playerError
        // First match wins. An error beats everything, and buffering before any start reports
        // Loading.
        val phase = when {
            error != null -> BernMediaPhase.Failed
            player.mediaItemCount == 0 -> BernMediaPhase.Idle
            player.playbackState == Player.STATE_ENDED -> BernMediaPhase.Ended
            player.playbackState == Player.STATE_BUFFERING && !started ->
                BernMediaPhase.Loading
            player.playbackState == Player.STATE_BUFFERING -> BernMediaPhase.Buffering
            player.playbackState == Player.STATE_IDLE -> BernMediaPhase.Loading
            player.isPlaying -> {
                started = true
                BernMediaPhase.Playing
            }
            started -> BernMediaPhase.Paused
            else -> BernMediaPhase.Ready
        }
        // Unset or negative durations become null. They are written as a 0 flag with no value, and
        // seekable is then false.
        val duration = player.duration.takeIf {
            it != C.TIME_UNSET && it >= 0
        }
        val bytes = BernWriter().run {
            text(id)
            u64(version)
            u32(phase.ordinal)
            i64(player.currentPosition.coerceAtLeast(0))
            if (duration == null) u8(0) else { u8(1); i64(duration) }
            bool(duration != null && player.isCurrentMediaItemSeekable)
            // Rounded to three decimals, so 0.33333 becomes 0.333.
            f64(Math.round(volume * 1000.0) / 1000.0)
            bool(muted)
            if (error == null) u8(0) else { u8(1); text(error.describe()) }
            bytes()
        }
        BernNative.mediaEvent(BernHost.handle, bytes)
    }

    private fun PlaybackException.describe(): String =
        message ?: errorCodeName
}
