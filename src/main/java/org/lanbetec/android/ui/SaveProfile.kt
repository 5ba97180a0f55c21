/*
 * Sends the profile edits on the IO dispatcher, then refreshes the stored user, shows a toast and
 * navigates back; any thrown error skips those steps and shows its message.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store

internal suspend fun saveProfile(
    name: MutableState<String>,
    uid: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    commission: MutableState<String>,
    avatar: MutableState<String?>,
    banner: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            patchProfile(name, uid, bio, gender, commission, avatar, banner)
        }
        Store.refreshMe()
        Store.showToast("已保存")
        Store.back()
    } catch (e: Throwable) {
        Store.showToast(e.message ?: "保存失败")
    }
    // Reached after both success and failure, since the catch takes every Throwable.
    busy.value = false
}
