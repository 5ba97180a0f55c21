/*
 * Builds a JSON body from the profile edit form's states, sends it as a PATCH to /me and returns
 * the server's reply.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Api
import org.json.JSONObject

internal suspend fun patchProfile(
    name: MutableState<String>,
    uid: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    commission: MutableState<String>,
    avatar: MutableState<String?>,
    banner: MutableState<String?>
): JSONObject {
    // Name and uid are trimmed; bio, gender and commission are sent as typed.
    val o = JSONObject()
        .put("name", name.value.trim())
        .put("uid", uid.value.trim())
        .put("bio", bio.value)
        .put("gender", gender.value)
        .put("commission", commission.value)
    // A null avatar or banner is left out of the body entirely rather than sent as JSON null.
    if (avatar.value != null) o.put("avatar", avatar.value)
    if (banner.value != null) o.put("banner", banner.value)
    return Api.patch("/me", o)
}
