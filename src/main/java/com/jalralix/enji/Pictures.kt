package com.jalralix.enji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.bern.runtime.BernIcons
import dev.bern.runtime.BernPicture
import dev.bern.runtime.BernText
import dev.bern.runtime.BernWindowContext

/** A person's picture; without one, the name's first letter on a solid circle. */
@Composable
fun Avatar(picture: App_MediaSource, name: String, target: String, size: Dp = 40.dp) {
    BernPicture(picture.url, name, Modifier.size(size).clip(CircleShape).testTag(target)) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
            Text(name.take(1), color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/** A cover; without one, a solid square. */
@Composable
fun Cover(picture: App_MediaSource, name: String, target: String, modifier: Modifier = Modifier.size(48.dp)) {
    BernPicture(picture.url, name, modifier.clip(RoundedCornerShape(8.dp)).testTag(target)) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.secondaryContainer))
    }
}

/** A row that opens a playlist, album or artist: its picture, its name, and for a playlist a play button. */
@Composable
fun Opener(target: String, name: String, picture: @Composable () -> Unit, play: (() -> Unit)? = null, open: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        picture()
        EnjiButton(target, name, plain = true, onClick = open)
        play?.let { PlayButton("$target.play", it) }
    }
}

/** A playlist's row or card: its cover and name open it, its button plays it. */
@Composable
fun PlaylistOpener(target: String, list: App_Playlist, window: BernWindowContext) {
    Opener(target, list.name, { Cover(list.cover, list.name, "$target.cover") }, { BernEngine.enjiPlayPlaylist(list.id, window) }) {
        BernEngine.enjiShowPlaylist(list, window)
    }
}

@Composable
fun PlayButton(target: String, play: () -> Unit) = EnjiIcon(target, BernText.string("bern.media.play"), BernIcons.get("play.fill"), onClick = play)
