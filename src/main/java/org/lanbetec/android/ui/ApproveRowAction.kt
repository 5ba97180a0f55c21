/*
 * Approves one verification row when invoked by launching a coroutine that posts an approval off
 * the main thread, then shows a toast and bumps a shared counter. Any thrown error shows its
 * message instead.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.json.JSONObject

internal class ApproveRowAction(
    private val scope: CoroutineScope,
    private val row: VerifyRow,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    Api.post("/verifications/${row.id}/review", JSONObject().put("approve", true))
                }
                Store.showToast("已通过")
                // Runs only after the post succeeds, so failed approvals never trigger a reload.
                reload.value++
            } catch (e: Throwable) {
                Store.showToast(e.message ?: "失败")
            }
        }
    }
}
