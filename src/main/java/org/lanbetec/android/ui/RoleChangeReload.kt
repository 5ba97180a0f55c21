/*
 * Sends the role toggle on the IO dispatcher, then bumps the reload counter; any failure becomes a
 * toast instead.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

class RoleChangeReload(private val user: User, private val reload: MutableState<Int>) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { ChangeRoleRequest(user).send() }
            // Runs only if the request returned without throwing, so a value of 3 becomes 4.
            reload.value = reload.value + 1
        } catch (e: Throwable) {
            Store.showToast(e.message ?: "失败")
        }
    }
}
