/*
 * Favorites a work off the main thread, then reloads the work and its comments into the Compose
 * states the caller passes in.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

internal suspend fun favoriteWork(
  work: WorkDetail,
  workId: String,
  workState: MutableState<WorkDetail?>,
  commentsState: MutableState<List<Comment>>,
  loadingState: MutableState<Boolean>,
) {
  // A failure in the request or the reload is caught here and shown as a toast, so it never
  // reaches the caller.
  runCatching {
    withContext(Dispatchers.IO) { favoriteWorkRequest(work) }
    // Refresh the work and its comments so the new favorite state shows
    reloadWorkDetail(workId, workState, commentsState, loadingState)
  }.onFailure { Store.showToast(it.message ?: "操作失败") }
}
