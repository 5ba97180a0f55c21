/*
 * Deletes a comment on the IO dispatcher, then reloads the work's detail and comments, reporting
 * any failure as a toast.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

/**
 * If deleteComment throws, no reload runs; reload errors reach the same catch.
 */
internal suspend fun deleteCommentAction(
    c: Comment,
    workId: String,
    work: MutableState<WorkDetail?>,
    comments: MutableState<List<Comment>>,
    loading: MutableState<Boolean>,
) { try { withContext(Dispatchers.IO) { deleteComment(c) }; reloadWorkDetail(workId, work, comments, loading) } catch (e: Throwable) { Store.showToast(e.message ?: "删除失败") } }
