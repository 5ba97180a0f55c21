package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Comment
import org.json.JSONObject

// Deletes the given comment on the server.
suspend fun deleteComment(cm: Comment): JSONObject {
    // Nothing is reloaded here; callers must refresh the comment list themselves.
    return Api.delete("/comments/${cm.id}")
}
