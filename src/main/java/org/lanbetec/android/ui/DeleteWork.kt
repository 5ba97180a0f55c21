/*
 * Deletes a work off the main thread, then marks the feed as needing a reload, shows a toast and
 * navigates back.
 */
package org.lanbetec.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

internal suspend fun deleteWork(work: WorkDetail) {
  // If the request fails, none of the later steps run and its message is shown instead.
  runCatching {
    withContext(Dispatchers.IO) { deleteWorkRequest(work) }
    Store.markFeedDirty()
    Store.showToast("已删除")
    Store.back()
  }.onFailure { Store.showToast(it.message ?: "删除失败") }
}
