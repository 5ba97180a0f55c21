package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState

private class ResetRejectState(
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
