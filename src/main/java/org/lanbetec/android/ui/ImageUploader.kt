/*
 * The image picker shared by the compose, verification, profile and chat screens: it opens the
 * system picker, compresses each picked image with ImageStore.compressToBase64, uploads it with
 * POST /images {mime, data} and hands the returned image ids to the caller.
 */
package org.lanbetec.android.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.s

/**
 * Returns the function that opens the picker. At most [maxFiles] of the picked images are
 * uploaded; the ids of those that succeeded go to [onUrls] on the main thread, and [onUploading]
 * is true while the uploads run. A failed image is skipped and toasted.
 */
@Composable
fun rememberImageUploader(
    maxFiles: Int,
    onUrls: (List<String>) -> Unit,
    onUploading: (Boolean) -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The latest callbacks are used when the picker returns, not the ones of the first composition.
    val urls by rememberUpdatedState(onUrls)
    val uploading by rememberUpdatedState(onUploading)
    // GetMultipleContents opens the system picker for "image/*"; cancelling gives an empty list.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            uploading(true)
            var failure: Throwable? = null
            val ids = withContext(Dispatchers.IO) {
                uris.take(maxFiles).mapNotNull { uri ->
                    runCatching {
                        val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                            ?: error("图片读取失败")
                        val (mime, data, _) = ImageStore.compressToBase64(bmp)
                        Api.post("/images", JSONObject().put("mime", mime).put("data", data)).s("id").ifBlank { error("上传失败") }
                    }.onFailure { failure = it }.getOrNull()
                }
            }
            failure?.let { Store.showToast(it.message ?: "上传失败") }
            if (ids.isNotEmpty()) urls(ids)
            uploading(false)
        }
    }
    return remember(launcher) { { launcher.launch("image/*") } }
}
