/*
 * Shows the notification held by BernNowPlaying as a foreground service. Each start first forwards
 * any button command, then shows the current notification, or stops if there is none. The
 * companion keeps the live instance, set on start and cleared on destroy, for other code to call
 * show or stop.
 */
package dev.bern.runtime

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Service that shows [BernNowPlaying]'s notification. */
class BernPlaybackService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    current = this
    // A press on one of the notification's buttons names its command.
    intent?.getStringExtra(BernNowPlaying.COMMAND)?.let { BernNowPlaying.command(it) }
    val notification = BernNowPlaying.notification
    if (notification == null) {
      // With no notification to show, the service ends instead of entering the foreground.
      stopSelf()
    } else {
      show(notification, playing = true)
    }
    // If the system kills the service, it is not recreated.
    return START_NOT_STICKY
  }

  fun show(notification: Notification, playing: Boolean) {
    if (playing) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } else {
      // Detaching leaves the notification posted; notifying under the same id then updates it.
      stopForeground(STOP_FOREGROUND_DETACH)
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      manager.notify(NOTIFICATION_ID, notification)
    }
  }

  fun stop() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    current = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val NOTIFICATION_ID = 28272

    private var current: BernPlaybackService? = null
    val running: BernPlaybackService? get() = current

    /**
     * False when the manifest lacks this service, since getServiceInfo then throws.
     */
    fun declared(context: Context): Boolean = try {
      context.packageManager.getServiceInfo(ComponentName(context, BernPlaybackService::class.java), 0)
      true
    } catch (_: Exception) {
      false
    }
  }
}
