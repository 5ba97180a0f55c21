/*
 * Posts a join request to the current work's relay.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.WorkDetail
import org.json.JSONObject

/**
 * Reads both states at call time; the note goes untrimmed.
 */
internal suspend fun joinRelayRequest(work: MutableState<WorkDetail?>, relayNote: MutableState<String>) = Api.post("/relays/${work.value?.relay?.id}/join", JSONObject().put("note", relayNote.value))
