package dev.bern.runtime

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
        // A new address or size starts from what is kept for it, so no old picture stays.
        var picture by remember(url, wide, tall) { mutableStateOf(BernPictures.cached(url)?.takeIf { BernPictures.enough(it, wide, tall) }) }
        LaunchedEffect(url, wide, tall) {
            if (picture == null && url.isNotEmpty()) picture = BernPictures.read(context, url, wide, tall)
        }
        picture?.let { Image(it.bitmap, label, Modifier.fillMaxSize(), contentScale = fit) } ?: placeholder()
    }
}
