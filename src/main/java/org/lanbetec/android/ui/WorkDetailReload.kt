package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.WorkDetail
import org.lanbetec.android.core.a
import org.lanbetec.android.core.b
import org.lanbetec.android.core.l
import org.lanbetec.android.core.nullableStr
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.parseWorkDetail
import org.lanbetec.android.core.s

/**
 * Fetches the work with its comments (GET /works/{id} gives "work" and a "comments" array beside
 * it) off the main thread, then applies both on the caller's context. Errors are thrown on to the
 * caller, which shows them; loading is cleared either way.
 */
internal suspend fun reloadWorkDetail(
    workId: String,
    workState: MutableState<WorkDetail?>,
    commentsState: MutableState<List<Comment>>,
    loadingState: MutableState<Boolean>,
) {
    loadingState.value = true
    try {
        val (detail, comments) = withContext(Dispatchers.IO) {
            val j = Api.get("/works/$workId")
            val arr = j.a("comments")
            parseWorkDetail(j.o("work") ?: JSONObject()) to buildList {
                for (k in 0 until arr.length()) arr.optJSONObject(k)?.let { c ->
                    add(Comment(c.s("id"), c.s("body"), c.nullableStr("parentId"), parseUser(c.o("author")), c.l("createdAt"), c.b("mine")))
                }
            }
        }
        applyLoadedWorkDetail(detail, comments, workState, commentsState)
    } finally {
        loadingState.value = false
    }
}

/**
 * Replaces both states whole; the detail is written before the comments.
 */
internal fun applyLoadedWorkDetail(
    detail: WorkDetail,
    comments: List<Comment>,
    workState: MutableState<WorkDetail?>,
    commentsState: MutableState<List<Comment>>,
) {
    workState.value = detail
    commentsState.value = comments
}
