/*
 * Builds a message payload with the recipient, kind and body, posts it to /messages and returns
 * the response.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.json.JSONObject

internal suspend fun sendChatMessage(
    peerId: String,
    kind: String,
    text: String,
    imageId: String?
): JSONObject {
    val payload = JSONObject()
        .put("to", peerId)
        .put("kind", kind)
        .put("body", text)
    // The imageId key is added only when an image id is given.
    if (imageId != null) payload.put("imageId", imageId)
    return Api.post("/messages", payload)
}
