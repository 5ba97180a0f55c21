package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.WorkDetail
import org.json.JSONObject

// Posts a comment on the work, as a reply when replyTo holds a comment.
internal suspend inline fun postComment(txt: String, w: WorkDetail, replyTo: MutableState<Comment?>): JSONObject {
    val body = JSONObject().put("body", txt)
    // Without a reply target, parentId is omitted and the comment is posted top-level.
    replyTo.value?.let { body.put("parentId", it.id) }
    return Api.post("/works/${w.id}/comments", body)
}
