/*
 * Runs the account upgrade off the main thread, then updates the screen state and shows a toast
 * for either success or failure.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store

suspend fun upgradeAccountFlow(
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    hasPasswordState: MutableState<Boolean>,
    showUpgradeState: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { upgradeAccount(emailState, passwordState) }
        // Reached only when the request returns without throwing; runs back on the caller's
        // context after withContext.
        hasPasswordState.value = true
        showUpgradeState.value = false
        Store.showToast("已升级，可以用邮箱或 UID + 密码登录")
    }.onFailure {
        // Falls back to a fixed message when the exception has none.
        Store.showToast(it.message ?: "升级失败")
    }
}
