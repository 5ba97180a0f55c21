/*
 * Posts a verification on the IO dispatcher. On success it clears the form, bumps the reload
 * counter and shows a toast. Any failure shows its message instead.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store

internal suspend fun CoroutineScope.submitVerification(images: SnapshotStateList<String>, statement: MutableState<String>, reload: MutableState<Int>, busy: MutableState<Boolean>) {
    runCatching {
        withContext(Dispatchers.IO) {
            postVerification(images, statement)
        }
        statement.value = ""
        images.clear()
        reload.value = reload.value + 1
        Store.showToast("已提交，等待画廊主审核")
    }.onFailure {
        Store.showToast(it.message ?: "提交失败")
    }
    // Reached after both success and failure, so busy is reset either way.
    busy.value = false
}
