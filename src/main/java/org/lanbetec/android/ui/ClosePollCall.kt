/*
 * Posts a close request for one poll and returns the server's JSON reply.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Poll
import org.json.JSONObject

class ClosePollCall(private val poll: Poll) {
    suspend operator fun invoke(): JSONObject = Api.post("/polls/${poll.id}/close")
}
