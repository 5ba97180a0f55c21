/*
 * Sends a verification submission to the API and returns the server's JSON reply.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.lanbetec.android.core.Api
import org.json.JSONArray
import org.json.JSONObject

/**
 * The statement is trimmed, and images are copied with toList into a JSONArray.
 */
internal suspend fun postVerification(images: SnapshotStateList<String>, statement: MutableState<String>): JSONObject =
    Api.post("/verifications", JSONObject().put("statement", statement.value.trim()).put("images", JSONArray(images.toList())))
