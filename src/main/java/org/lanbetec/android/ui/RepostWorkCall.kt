/*
 * Posts a repost request for one work and returns the server's JSON reply.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.WorkDetail
import org.json.JSONObject

class RepostWorkCall(private val work: WorkDetail) {
    suspend operator fun invoke(): JSONObject = Api.post("/works/${work.id}/repost")
}
