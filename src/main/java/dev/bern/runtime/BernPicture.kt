package dev.bern.runtime

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints

/**
 * The picture at [url], decoded by [BernPictures] for the size it is shown at. While it loads, and
 * where the address is empty or can't be read, [placeholder] stands in its place.
 */
@Composable
fun BernPicture(
    url: String,
    label: String?,
    modifier: Modifier = Modifier,
    fit: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit,
) {
    val context = LocalContext.current
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // An unbounded side leaves that side to the picture's own ratio.
        val wide = constraints.maxWidth.takeIf { it != Constraints.Infinity } ?: 0
        val tall = constraints.maxHeight.takeIf { it != Constraints.Infinity } ?: 0
        val held = BernPictures.cached(url)?.takeIf { BernPictures.enough(it, wide, tall) }
        val picture by produceState(held, url, wide, tall) {
            value = held ?: url.takeIf { it.isNotEmpty() }?.let { BernPictures.read(context, it, wide, tall) }
        }
        picture?.let { Image(it.bitmap, label, Modifier.fillMaxSize(), contentScale = fit) } ?: placeholder()
    }
}
