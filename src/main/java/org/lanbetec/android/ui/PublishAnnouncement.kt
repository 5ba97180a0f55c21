/*
 * Posts the drafted announcement to the server, then clears the draft and bumps the reload counter
 * so the list refetches.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.json.JSONObject

suspend fun publishAnnouncement(annBody: MutableState<String>, reload: MutableState<Int>) {
        try {
            val body = annBody.value
                withContext(Dispatchers.IO) {
                    Api.post("/admin/announcements", JSONObject().put("body", body))
                }
                // Skipped when the post throws, so a failed publish keeps the draft text.
                annBody.value = ""
                reload.value = reload.value + 1
        } catch (e: Throwable) {
            Store.showToast(e.message ?: "发布失败")
        }
}
