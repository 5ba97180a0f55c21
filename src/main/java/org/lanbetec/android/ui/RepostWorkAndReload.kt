/*
 * Reposts a work off the main thread, then reloads its detail, comments and loading flag into the
 * shared Compose states, and confirms with a toast; anything thrown on the way becomes an error
 * toast instead.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

class RepostWorkAndReload(
    private val work: WorkDetail,
    private val workId: String,
    private val workState: MutableState<WorkDetail?>,
    private val comments: MutableState<List<Comment>>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // If the repost call throws, the reload and the success toast are both skipped.
        runCatching {
            withContext(Dispatchers.IO) { RepostWorkCall(work)() }
            reloadWorkDetail(workId, workState, comments, loading)
            Store.showToast("已转发到动态")
        }.onFailure { Store.showToast(it.message ?: "操作失败") }
    }
}
