package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.User
import org.json.JSONObject

class ChangeRoleRequest(private val user: User) {
    // Toggles the user between the plain and the verified role
    suspend fun send(): JSONObject {
        val path = "/admin/users/" + user.id + "/role"
        // A verified user is set back to "user", and anyone else becomes "verified".
        val body = JSONObject().put("role", if (user.isVerified) "user" else "verified")
        return Api.post(path, body)
    }
}
