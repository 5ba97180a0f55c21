package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.User
import org.json.JSONObject

class BanRequest(private val user: User) {
    // Toggles the ban; a reason is only sent when banning
    suspend fun send(): JSONObject {
        val path = "/admin/users/" + user.id + "/ban"
        val body = JSONObject()
            .put("banned", !user.banned)
            .put("reason", if (!user.banned) "违反画廊规则" else "")
        return Api.post(path, body)
    }
}
