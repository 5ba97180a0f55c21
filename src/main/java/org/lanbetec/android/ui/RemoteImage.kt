/*
 * Renders an image fetched by id through ImageStore inside a themed box, keeping the bitmap in
 * Compose state keyed by the id so recomposition shows it when loading finishes.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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

/**
 * Displays the image with the given [id] through [ImageStore]: a cached bitmap is shown at once,
 * otherwise it is loaded (bounded by [maxDim]) and shown once available.
 */
@Composable
fun RemoteImage(
    id: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    maxDim: Int = ImageStore.DECODE_MAX_DIM,
) {
    val c = LocalOgColors.current
    // Keyed on id, so a new id starts from its own cache lookup instead of keeping the previous
    // bitmap; a null id gives no bitmap.
    var bmp by remember(id) { mutableStateOf(id?.let { ImageStore.cached(it) }) }
    LaunchedEffect(id) {
        // Loads only on a cache miss; LaunchedEffect cancels this coroutine and restarts it
        // whenever id changes.
        if (id != null && bmp == null) bmp = ImageStore.load(id, maxDim)
    }
    // The background acts as a placeholder while bmp is null.
    Box(modifier.background(c.surfaceHighest), contentAlignment = Alignment.TopStart) {
        bmp?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                contentScale = contentScale,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
