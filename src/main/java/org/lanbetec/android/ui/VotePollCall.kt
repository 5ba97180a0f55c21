/*
 * Sends the chosen option's id as a JSON body with key optionId to the poll's vote endpoint and
 * returns the JSON reply.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Poll
import org.lanbetec.android.core.PollOption
import org.json.JSONObject

class VotePollCall(private val poll: Poll, private val option: PollOption) {
    suspend operator fun invoke(): JSONObject =
        Api.post("/polls/${poll.id}/vote", JSONObject().put("optionId", option.id))
}
