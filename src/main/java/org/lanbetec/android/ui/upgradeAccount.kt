/*
 * Posts the entered email, trimmed, and password to the upgrade endpoint and returns the server's
 * JSON reply.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.json.JSONObject

suspend fun upgradeAccount(
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
): JSONObject {
    // The password is not trimmed, so surrounding spaces are sent as typed.
    return Api.post(
        "/auth/upgrade",
        JSONObject().put("email", emailState.value.trim()).put("password", passwordState.value),
    )
}
