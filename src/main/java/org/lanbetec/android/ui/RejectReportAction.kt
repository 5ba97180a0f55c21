/*
 * Rejects one report when invoked as a zero-argument callback: a coroutine in the caller's scope
 * posts a reject action to the report's admin path on the IO dispatcher, then shows a toast and
 * bumps the reload counter.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.ReportItem
import org.lanbetec.android.core.Store
import org.json.JSONObject

internal class RejectReportAction(
    private val scope: CoroutineScope,
    private val item: ReportItem,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    Api.post("/admin/reports/${item.id}", JSONObject().put("action", "reject"))
                }
                Store.showToast("已驳回")
                // Reached only if the post returned without throwing, so a failed request leaves
                // the counter unchanged.
                reload.value++
            }.onFailure {
                Store.showToast(it.message ?: "失败")
            }
        }
    }
}
