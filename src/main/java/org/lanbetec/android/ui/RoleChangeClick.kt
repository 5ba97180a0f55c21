/*
 * Click handler that starts a role toggle for one user in the given scope and returns without
 * waiting for it.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lanbetec.android.core.User

class RoleChangeClick(private val scope: CoroutineScope, private val user: User, private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        scope.launch { RoleChangeReload(user, reload).run() }
    }
}
