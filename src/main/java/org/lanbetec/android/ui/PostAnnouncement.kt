/*
 * Sends annBody's current text as the "body" field in a POST to /announcements and returns the
 * JSON response.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.json.JSONObject

private suspend fun postAnnouncement(annBody: MutableState<String>): JSONObject {
    val body = JSONObject().put("body", annBody.value)
    return Api.post("/announcements", body)
}
