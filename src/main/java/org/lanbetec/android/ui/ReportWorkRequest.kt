/*
 * Posts a report for the current work.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.WorkDetail
import org.json.JSONObject

/**
 * The reason is trimmed; the work id is read at call time.
 */
internal suspend fun reportWorkRequest(work: MutableState<WorkDetail?>, txt: MutableState<String>) = Api.post("/works/${work.value?.id}/report", JSONObject().put("reason", txt.value.trim()))
