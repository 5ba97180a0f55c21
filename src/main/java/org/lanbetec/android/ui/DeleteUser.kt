/*
 * Asks the server to delete the given user, returning the JSON reply.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Api
import org.lanbetec.android.core.User
import org.json.JSONObject

suspend fun deleteUser(user: User): JSONObject = Api.post("/admin/users/${user.id}/delete")
