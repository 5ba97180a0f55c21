package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Poll
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

// Closes the poll off the main thread, then reloads the work detail.
// Any failure along the way is shown as a toast.
suspend fun closePollAndReload(
    poll: Poll,
    workId: String,
    work: MutableState<WorkDetail?>,
    comments: MutableState<List<Comment>>,
    loading: MutableState<Boolean>,
) {
    try {
        // Reload runs only after the poll was closed, so a failed close skips it.
        withContext(Dispatchers.IO) { ClosePollCall(poll)() }
        reloadWorkDetail(workId, work, comments, loading)
    } catch (e: Throwable) {
        // A failed reload lands here too; a message-less error gets the fixed text.
        Store.showToast(e.message ?: "操作失败")
    }
}
