/*
 * Submits a report on the work off the main thread and closes the report dialog once it succeeds.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

/**
 * No reload follows; on failure the dialog stays open.
 */
internal suspend fun reportWorkAction(work: MutableState<WorkDetail?>, txt: MutableState<String>, showReport: MutableState<Boolean>) { try { withContext(Dispatchers.IO) { reportWorkRequest(work, txt) }; Store.showToast("已提交举报"); showReport.value = false } catch (e: Throwable) { Store.showToast(e.message ?: "提交失败") } }
