/*
 * Fetches a profile and its works with two requests on the caller's dispatcher, then switches to
 * the main dispatcher to write all four states through applyProfileState, so nothing is written
 * unless both requests and parsing return.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.lanbetec.android.core.Work
import org.lanbetec.android.core.b
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.parseWorkList

internal suspend fun loadProfile(
    self: Boolean,
    userId: String,
    user: MutableState<User?>,
    isFollowing: MutableState<Boolean>,
    followsMe: MutableState<Boolean>,
    works: MutableState<List<Work>>
) {
    // For the own profile with no current user in Store, returns at once without any request or
    // state change.
    val id = if (self) Store.me?.id ?: return else userId
    val j = Api.get("/users/$id")
    val u = parseUser(o(j, "user"))
    val f = b(j, "isFollowing")
    val fm = b(j, "followsMe")
    // Only the first 30 works are requested.
    val wj = Api.get("/users/$id/works", mapOf("limit" to "30"))
    val list = parseWorkList(wj)
    withContext(Dispatchers.Main) {
        applyProfileState(u, f, fm, list, user, isFollowing, followsMe, works)
    }
}
