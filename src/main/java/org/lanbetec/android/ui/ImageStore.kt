package org.lanbetec.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.NativeBridge

object ImageStore {
    // Default longest-edge bound for [load].
    const val DECODE_MAX_DIM = 1400

    /**
     * Counts entries, not bytes: each bitmap weighs 1, so at most 48 stay cached whatever their
     * size.
     */
    private val mem = object : LruCache<String, ImageBitmap>(48) {
        override fun sizeOf(key: String, value: ImageBitmap) = 1
    }

    fun cached(id: String): ImageBitmap? = mem.get(id)
    fun put(id: String, bmp: ImageBitmap): ImageBitmap? = mem.put(id, bmp)

    /**
     * Network or decode failures yield null and cache nothing, so the next call retries. The cache
     * key ignores maxDim.
     */
    suspend fun load(id: String, maxDim: Int = DECODE_MAX_DIM): ImageBitmap? = withContext(Dispatchers.IO) {
        cached(id)?.let { return@withContext it }
        runCatching {
            val bytes = Api.bytes("/images/$id")
            decode(bytes, maxDim)?.asImageBitmap()?.also { put(id, it) }
        }.getOrNull()
    }

    /**
     * Two-pass decode: read the bounds first, then decode as ARGB_8888 with the
     * sample size planned by [NativeBridge.sampleSize] for [maxDim].
     */
    internal fun decode(bytes: ByteArray, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only fills outWidth and outHeight; bytes that cannot be decoded leave them -1, and the
        // second decode returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sample = NativeBridge.sampleSize(bounds.outWidth, bounds.outHeight, maxDim)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /**
     * Fits the long edge within [maxDim] using the scale from [NativeBridge.fitScale],
     * compresses to WEBP at [quality] and returns the mime type, the base64 text
     * and the raw bytes.
     */
    fun compressToBase64(bmp: Bitmap, maxDim: Int = 1600, quality: Int = 82): Triple<String, String, ByteArray> {
        val r = NativeBridge.fitScale(bmp.width, bmp.height, maxDim)
        // Only downscales; an r of 1 or more keeps bmp as is. At r 0.4 a 4000×1 image gives
        // 1600×0, lifted to 1.
        val scaled = if (r < 1f) Bitmap.createScaledBitmap(
            bmp,
            (bmp.width * r).toInt().coerceAtLeast(1),
            (bmp.height * r).toInt().coerceAtLeast(1),
            true,
        ) else bmp
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, out)
        val bytes = out.toByteArray()
        // NO_WRAP keeps the base64 text on a single line.
        return Triple("image/webp", Base64.encodeToString(bytes, Base64.NO_WRAP), bytes)
    }
}
