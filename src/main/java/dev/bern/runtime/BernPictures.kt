package dev.bern.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image decoding, downsampled to the size an image is shown at, with a cost-bounded
 * cache of the decodes.
 */
internal object BernPictures {

    /** A file URI for [name] under the resources root. */
    fun resource(name: String): String =
        Uri.fromFile(File(BernResources.root, name)).toString()

    /** Kept decodes, cost-bounded; may be downsampled copies. */
    val kept = object : LruCache<String, Picture>(64 * 1024 * 1024) {
        // Cost is the bitmap's allocated bytes, measured against the 64 MiB budget.
        override fun sizeOf(key: String, value: Picture): Int =
            value.bitmap.asAndroidBitmap().allocationByteCount
    }

    /** Decodes in flight, so concurrent waiters share one read. */
    private val reading = ConcurrentHashMap<String, Deferred<Picture?>>()
    /** Width/height ratios seeded by decodes and [ratio], so callers size before the pixels arrive. */
    private val ratios = ConcurrentHashMap<String, Float>()
    /** Images whose sampled average colour is known - observable, so colors resolve. */
    internal val averages = mutableStateMapOf<String, Long>()
    private val averaging = HashSet<String>()

    /**
     * Decoded pixels for one address, with the source size and the sample factor it
     * was decoded at.
     */
    class Picture(
        val bitmap: ImageBitmap,
        val width: Int,
        val height: Int,
        val sample: Int,
    ) {
        /** Source width over height. */
        val ratio: Float get() = width.toFloat() / max(1, height)
    }

    /** Metadata-only: no pixels decoded, nothing forced into memory. */
    fun ratio(url: String): Float? {
        // A stored 0 marks a source whose bounds could not be read, so it returns null without
        // touching the file again until a decode stores a real ratio.
        ratios[url]?.let { return it.takeIf { known -> known > 0f } }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val path = Uri.parse(url).path
        if (path != null) BitmapFactory.decodeFile(path, options)
        val measured = if (options.outWidth > 0 && options.outHeight > 0) {
            options.outWidth.toFloat() / options.outHeight
        } else 0f
        // If another caller stored a ratio meanwhile, that one wins and is returned instead of
        // this measurement.
        val kept = ratios.putIfAbsent(url, measured) ?: measured
        return kept.takeIf { it > 0f }
    }

    /** Whatever decode is kept for [url], at any sample. */
    fun cached(url: String): Picture? = kept[url]

    /** The ratio already known for [url], if any. */
    fun known(url: String): Float? = ratios[url]?.takeIf { it > 0f }

    /** Cache key for [twice] - the target shape is part of what was decoded. */
    fun twiceKey(url: String, wide: Int, tall: Int) = "$url#$wide×$tall"

    /**
     * A copy decoded for a shape known up front, at no more than twice the area the
     * picture fills under [fit], cached under a key that includes the shape.
     *
     * `null` when the picture could not be decoded.
     */
    suspend fun twice(context: Context, url: String, wide: Int, tall: Int,
                      fit: ContentScale): Picture? {
        val key = twiceKey(url, wide, tall)
        kept[key]?.let { return it }
        val app = context.applicationContext
        val pending = reading[key]
            ?: scope.async {
                // keep is false, so this shape-specific copy never replaces the plain url entry
                // that read keeps.
                runCatching { decode(app, url, wide, tall, false, fit) }.getOrNull()
            }.also {
                reading[key] = it
                // The two-argument remove only drops this deferred, not a newer one registered
                // under the same key.
                it.invokeOnCompletion { _ -> reading.remove(key, it) }
            }
        return pending.await()?.also { kept.put(key, it) }
    }

    /** Background scope for decodes; one failing doesn't cancel the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Whether [picture] was sampled finely enough to draw a `wide` x `tall` area. */
    fun enough(picture: Picture, wide: Int, tall: Int): Boolean =
        picture.sample <= sample(picture.width, picture.height, wide, tall)

    /**
     * Decode [url] for a `wide` x `tall` area, reusing a decode that's already good
     * enough and waiting on one that's in flight.
     *
     * `null` is a failed read, and it is not cached, so the next read tries again.
     */
    suspend fun read(context: Context, url: String, wide: Int, tall: Int): Picture? {
        kept[url]?.takeIf { enough(it, wide, tall) }?.let { return it }
        // A decode already in flight is awaited, but if it turns out too coarse a new one is
        // started.
        reading[url]?.await()?.takeIf { enough(it, wide, tall) }?.let { return it }
        val app = context.applicationContext
        val pending = scope.async {
            runCatching { decode(app, url, wide, tall, keep = true) }.getOrNull()
        }
        reading[url] = pending
        pending.invokeOnCompletion { reading.remove(url, pending) }
        return pending.await()
    }

    /**
     * The image's average colour, or null until it has been computed.
     *
     * The average is computed on a worker after the decode and reported through
     * [averages].
     */
    fun average(context: Context, url: String?): BernColor? {
        val url = url?.takeIf { it.isNotEmpty() } ?: return null
        averages[url]?.let { return BernColor.Fixed(it, it) }
        // add returns false once a computation has started, so each url is averaged at most once.
        if (!averaging.add(url)) return null
        val app = context.applicationContext
        scope.launch {
            val bitmap = kept[url]
                ?: runCatching { decode(app, url, 32, 32, false) }.getOrNull()
                ?: return@launch
            val argb = mean(bitmap.bitmap.asAndroidBitmap())
            // averages is Compose state, so it is written on the main thread.
            withContext(Dispatchers.Main) { averages[url] = argb }
        }
        return null
    }

    /**
     * The largest power-of-two sample that keeps the decode at least `wide` x `tall`;
     * 1 when neither is given.
     */
    private fun sample(width: Int, height: Int, wide: Int, tall: Int): Int {
        // With no target, the decode stays at full size.
        if (wide <= 0 && tall <= 0) return 1
        var sample = 1
        // Doubling stops before either given side would drop below its target. Example: width
        // 4000, wide 900 gives 2000, then 1000, then 500 < 900, so the sample is 4 and the decode
        // is 1000 wide.
        while ((wide <= 0 || width / (sample * 2) >= wide)
            && (tall <= 0 || height / (sample * 2) >= tall)
        ) sample *= 2
        return sample
    }

    /**
     * The size [twice] decodes to: twice the area the picture fills under [fit], or
     * null when that is not smaller than the source.
     */
    private fun twiceCovered(
        width: Int, height: Int, wide: Int, tall: Int, fit: ContentScale,
    ): Pair<Int, Int>? {
        val bounds = when {
            wide > 0 && tall > 0 -> when (fit) {
                ContentScale.FillBounds -> wide.toFloat() to tall.toFloat()
                else -> {
                    // Crop scales by the larger axis ratio so the picture covers the box; other
                    // modes take the smaller one so it fits inside.
                    val f = if (fit == ContentScale.Crop) maxOf(wide / width.toFloat(), tall / height.toFloat())
                    else minOf(wide / width.toFloat(), tall / height.toFloat())
                    width * f to height * f
                }
            }
            // With only one side given, the other follows the source aspect ratio.
            wide > 0 -> wide.toFloat().let { it to it * height / width }
            tall > 0 -> tall.toFloat().let { it * width / height to it }
            else -> return null
        }
        // Double the target, not double the source; the larger axis ratio decides.
        val ratio = maxOf(bounds.first * 2 / width.toFloat(), bounds.second * 2 / height.toFloat())
        // A ratio of 1 or more means doubling the target is no smaller than the source, so the
        // full-size decode is used. Example: 4000x3000 fitted into 400x300 gives max(800/4000,
        // 600/3000) = 0.2, so 800x600.
        if (ratio >= 1f) return null
        return max(1, ceil(width * ratio).toInt()) to max(1, ceil(height * ratio).toInt())
    }

    internal fun mean(bitmap: Bitmap): Long {
        val small = Bitmap.createScaledBitmap(bitmap, 32, 32, true)
        var r = 0L; var g = 0L; var b = 0L
        for (y in 0 until 32) for (x in 0 until 32) {
            val p = small.getPixel(x, y)
            r += (p shr 16) and 0xFF
            g += (p shr 8) and 0xFF
            b += p and 0xFF
        }
        // This divides by the 32x32 = 1024 sampled pixels. Alpha is not summed, so the result is
        // 0xRRGGBB with zero alpha bits.
        return ((r / 1024) shl 16) or ((g / 1024) shl 8) or (b / 1024)
    }

    private fun decode(
        context: Context, url: String, wide: Int, tall: Int, keep: Boolean,
        fit: ContentScale? = null,
    ): Picture? {
        val uri = Uri.parse(url)
        // A url without a scheme is treated as unreadable.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        // Remote pictures are fetched whole; local ones decode straight from their source.
        val bytes = when (scheme) {
            "file", "content" -> null
            "http", "https" -> URL(url).openStream().use { it.readBytes() }
            else -> return null
        }

        fun decode(options: BitmapFactory.Options): Bitmap? = when {
            bytes != null -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            scheme == "file" -> BitmapFactory.decodeFile(uri.path, options)
            else -> context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, options) }
        }

        // This pass reads only the header, so no pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) return null
        // Seed the ratio while the bounds are in hand.
        ratios[url] = width.toFloat() / height

        val measured = fit?.let { twiceCovered(width, height, wide, tall, it) }
        val sample = measured?.let { (w, h) -> sample(width, height, w, h) }
            ?: sample(width, height, wide, tall)
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = decode(options) ?: return null
        // Inside a twice-target the bound is the size, not the sample's rounding.
        if (measured != null && (bitmap.width > measured.first || bitmap.height > measured.second))
            bitmap = Bitmap.createScaledBitmap(bitmap, measured.first, measured.second, true)
        // Prepare on this worker rather than at first draw.
        bitmap.prepareToDraw()
        val picture = Picture(bitmap.asImageBitmap(), width, height, sample)
        if (keep) {
            // Keep the best copy seen so far: decodes for different sizes can race.
            synchronized(kept) {
                val held = kept[url]
                // A smaller sample is finer, so a coarser decode never replaces a finer one, and
                // an equal sample replaces the held copy.
                if (held == null || held.sample >= sample) kept.put(url, picture)
            }
        }
        return picture
    }
}
