package dev.bern.runtime

import android.app.Notification

/** The now-playing notification that [BernPlaybackService] shows; null while nothing plays. */
object BernNowPlaying {
    var notification: Notification? = null
        internal set
}
