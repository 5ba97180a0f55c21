package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

// Posts the comment off the main thread, clears the input and reply target,
// then reloads the work detail. Any failure along the way is shown as a toast.
internal suspend fun submitComment(
    txt: String,
    w: WorkDetail,
    replyTo: MutableState<Comment?>,
    commentText: MutableState<String>,
    workId: String,
    work: MutableState<WorkDetail?>,
    comments: MutableState<List<Comment>>,
    loading: MutableState<Boolean>,
) {
    try {
        // postComment reads replyTo here, so it must be cleared only afterwards or replies would
        // post top-level.
        withContext(Dispatchers.IO) { postComment(txt, w, replyTo) }
        // Cleared only after a successful post, so a failed send keeps the text for retry.
        commentText.value = ""
        replyTo.value = null
        reloadWorkDetail(workId, work, comments, loading)
    } catch (e: Throwable) {
        Store.showToast(e.message ?: "发送失败")
    }
}
