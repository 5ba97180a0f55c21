package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.User
import org.json.JSONObject

/**
 * Chooses the request from the current state but never updates isFollowing itself.
 */
private suspend fun toggleFollow(u: User, isFollowing: MutableState<Boolean>): JSONObject {
    return if (isFollowing.value) Api.delete("/users/${u.id}/follow")
    else Api.post("/users/${u.id}/follow")
}
