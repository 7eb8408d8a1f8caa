package dev.bern.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * The now-playing notification that [BernPlaybackService] shows, with previous, play or pause, and
 * next buttons. A press comes back through the service to the engine as a command name.
 */
object BernNowPlaying {
    /** The intent extra that names a button's command. */
    const val COMMAND = "bern.now_playing.command"
    private const val CHANNEL = "bern.now_playing"

    var notification: Notification? = null
        internal set

    /** Shows or updates the notification for [title] by [text]. */
    fun show(context: Context, title: String, text: String, playing: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        fun button(icon: Int, label: String, command: String) = NotificationCompat.Action(
            icon, label,
            PendingIntent.getService(
                context, command.hashCode(),
                Intent(context, BernPlaybackService::class.java).putExtra(COMMAND, command),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        val made = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title).setContentText(text).setOngoing(playing).setSilent(true)
            .addAction(button(android.R.drawable.ic_media_previous, BernText.string("bern.media.previous"), "previous"))
            .addAction(
                if (playing) button(android.R.drawable.ic_media_pause, BernText.string("bern.media.pause"), "pause")
                else button(android.R.drawable.ic_media_play, BernText.string("bern.media.play"), "play"),
            )
            .addAction(button(android.R.drawable.ic_media_next, BernText.string("bern.media.next"), "next"))
            .build()
        notification = made
        val service = BernPlaybackService.running
        if (service != null) service.show(made, playing)
        else if (BernPlaybackService.declared(context)) context.startForegroundService(Intent(context, BernPlaybackService::class.java))
    }

    fun hide(context: Context) {
        notification = null
        BernPlaybackService.running?.stop()
    }

    /** A button's [name] goes to the engine. */
    fun command(name: String) = BernNative.nowPlayingCommand(name.toByteArray(Charsets.UTF_8))
}
