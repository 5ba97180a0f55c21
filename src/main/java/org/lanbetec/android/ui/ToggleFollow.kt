package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.json.JSONObject

/**
 * Chooses the request from the current state but never updates isFollowing itself.
 */
private suspend fun toggleFollow(u: User, isFollowing: MutableState<Boolean>): JSONObject {
    return if (isFollowing.value) Api.delete("/users/${u.id}/follow")
    else Api.post("/users/${u.id}/follow")
}

/**
 * Sends the follow or unfollow request on IO, then flips isFollowing and dirty, which reloads the
 * profile. A failure keeps both states and shows a toast.
 */
internal suspend fun profileFollow(u: User, isFollowing: MutableState<Boolean>, dirty: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) { toggleFollow(u, isFollowing) }
        isFollowing.value = !isFollowing.value
        dirty.value = !dirty.value
    } catch (e: Throwable) {
        // Leaving the page cancels the follow after the request went out; that is no failure.
        if (e !is CancellationException) Store.showToast(e.message ?: "操作失败")
    }
}
