/*
 * Takes down the work behind a report when invoked as a zero-argument callback: takeDownReport
 * runs on the IO dispatcher in a coroutine in the caller's scope, then success shows a toast and
 * bumps the reload counter.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.ReportItem
import org.lanbetec.android.core.Store

internal class TakeDownWorkAction(
    private val scope: CoroutineScope,
    private val item: ReportItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    takeDownReport(item)
                }
                Store.showToast("已下架")
                reload.value++
            }.onFailure {
                // A null exception message falls back to the fixed text.
                Store.showToast(it.message ?: "失败")
            }
        }
    }
}
