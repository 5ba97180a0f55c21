/*
 * Submits a vote for one poll option off the main thread, then refreshes the work detail, comments
 * and loading flag through reloadWorkDetail. Any error thrown is shown as a toast.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Poll
import org.lanbetec.android.core.PollOption
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

class VotePollAndReload(
    private val poll: Poll,
    private val option: PollOption,
    private val workId: String,
    private val workState: MutableState<WorkDetail?>,
    private val comments: MutableState<List<Comment>>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        runCatching {
            // Only the network call runs on Dispatchers.IO. The reload starts after it returns, on
            // the caller's context, and is skipped if the vote throws.
            withContext(Dispatchers.IO) { VotePollCall(poll, option)() }
            reloadWorkDetail(workId, workState, comments, loading)
        }.onFailure { Store.showToast(it.message ?: "投票失败") }
    }
}
