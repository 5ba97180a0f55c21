/*
 * Fetches notifications, turns each object in the response's list array into a Notification,
 * publishes them to the given state with the unread count zeroed, then asks the server to mark all
 * read.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Notification
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.b
import org.lanbetec.android.core.l
import org.lanbetec.android.core.nullableStr
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.s
import org.json.JSONObject

internal suspend fun loadNotifications(list: MutableState<List<Notification>>): Result<JSONObject> {
    val j = Api.get("/notifications")
    val arr = j.optJSONArray("list")
    val out = mutableListOf<Notification>()
    if (arr != null) {
        for (k in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, not failed.
            val o = arr.optJSONObject(k) ?: continue
            out.add(Notification(
                id = o.s("id"),
                type = o.s("type"),
                body = o.s("body"),
                workId = o.nullableStr("workId"),
                read = o.b("read"),
                createdAt = o.l("createdAt"),
                actor = o.o("actor").parseUser(),
            ))
        }
    }
    // The list and unread count are set on the main thread, before the read request is sent.
    withContext(Dispatchers.Main) { list.value = out; Store.setUnread(0) }
    // Only this post is wrapped; its failure comes back as a failed Result, with the list already
    // replaced.
    return runCatching { Api.post("/notifications/read") }
}
