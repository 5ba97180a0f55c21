package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.json.JSONObject

internal class RejectRowAction(
    private val row: VerifyRow,
    private val rejectTarget: MutableState<VerifyRow?>,
    private val rejectReason: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Clears any reason left from an earlier row so this target starts empty.
        rejectTarget.value = row
        rejectReason.value = ""
    }
}

/**
 * Rejects this verification request with the reason the owner typed (may be empty).
 */
internal fun rejectVerify(row: VerifyRow, reason: String): JSONObject =
    Api.post("/verifications/${row.id}/review", JSONObject().put("approve", false).put("reason", reason))
