/*
 * Fetches the conversation list from the API, turns each JSON entry into a Conversation and
 * publishes the finished list to the Compose state on the main thread.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Conversation
import org.lanbetec.android.core.i
import org.lanbetec.android.core.l
import org.lanbetec.android.core.o
import org.lanbetec.android.core.s
import org.lanbetec.android.core.parseUser

internal suspend fun loadConversations(conversations: MutableState<List<Conversation>>) {
    val res = Api.get("/conversations")
    val arr = res.optJSONArray("list")
    val list = mutableListOf<Conversation>()
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // Entries that aren't objects, or whose peer can't be parsed, are skipped so one bad
            // row doesn't drop the rest.
            val c = arr.optJSONObject(i) ?: continue
            val peer = parseUser(c.o("peer")) ?: continue
            list.add(
                Conversation(
                    id = c.s("id"),
                    peer = peer,
                    lastBody = c.s("lastBody"),
                    unread = c.i("unread"),
                    lastAt = c.l("lastAt"),
                )
            )
        }
    }
    // The state is written on the main dispatcher; a missing "list" array publishes an empty list,
    // replacing any previous conversations.
    withContext(Dispatchers.Main) {
        conversations.value = list
    }
}
