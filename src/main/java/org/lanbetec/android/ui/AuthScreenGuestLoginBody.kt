/*
 * Logs in as a guest by posting the stored device id to /auth/login, then passes the returned
 * token to authScreenAfterAuth.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.s
import org.json.JSONObject

suspend fun authScreenGuestLoginBody(onLogged: () -> Unit) {
    val j = Api.post(
        "/auth/login",
        JSONObject().put("deviceId", Prefs.deviceId()),
    )
    val token = s(j, "token")
    authScreenAfterAuth(onLogged, token)
}
