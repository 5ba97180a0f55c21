/*
 * Joins the work's relay with the typed note, then closes the relay dialog, confirms with a toast
 * and reloads the work's detail and comments.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

/**
 * On failure the dialog stays open and no reload runs.
 */
internal suspend fun joinRelayAction(
    work: MutableState<WorkDetail?>,
    relayNote: MutableState<String>,
    showRelay: MutableState<Boolean>,
    workId: String,
    comments: MutableState<List<Comment>>,
    loading: MutableState<Boolean>,
) { try { withContext(Dispatchers.IO) { joinRelayRequest(work, relayNote) }; showRelay.value = false; Store.showToast("已接龙"); reloadWorkDetail(workId, work, comments, loading) } catch (e: Throwable) { Store.showToast(e.message ?: "失败") } }
