package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.WorkDetail

/**
 * Replaces both states whole; the detail is written before the comments.
 */
internal fun applyLoadedWorkDetail(
    detail: WorkDetail,
    comments: List<Comment>,
    workState: MutableState<WorkDetail?>,
    commentsState: MutableState<List<Comment>>,
) {
    workState.value = detail
    commentsState.value = comments
}
