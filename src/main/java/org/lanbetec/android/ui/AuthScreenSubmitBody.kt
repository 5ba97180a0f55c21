/*
 * Posts either a registration or a login request built from the form's state holders, then passes
 * the token read from the reply to authScreenAfterAuth. The fields a registration sends depend on
 * mode, while a login sends only account and password.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.s
import org.json.JSONObject

// Registers a new account or logs in with the entered credentials, then passes the token on.
suspend fun authScreenSubmitBody(
    register: MutableState<Boolean>,
    mode: MutableState<String>,
    uid: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLogged: () -> Unit,
    account: MutableState<String>,
) {
    val token: String
    if (register.value) {
        val body =
            JSONObject()
                .put("mode", mode.value)
                .put("uid", uid.value.trim())
                .put(
                    "name",
                    name.value.ifBlank { uid.value }.trim(),
                )
        // A guest registration sends the device id and no password, while every other mode sends
        // the password untrimmed.
        if (mode.value == "guest") {
            body.put("deviceId", Prefs.deviceId())
        } else {
            if (mode.value == "email") {
                body.put("email", email.value.trim())
            }
            body.put("password", password.value)
        }
        val j = Api.post("/auth/register", body)
        token = s(j, "token")
    } else {
        val j =
            Api.post(
                "/auth/login",
                JSONObject()
                    .put("account", account.value.trim())
                    .put("password", password.value),
            )
        token = s(j, "token")
    }
    authScreenAfterAuth(onLogged, token)
}
