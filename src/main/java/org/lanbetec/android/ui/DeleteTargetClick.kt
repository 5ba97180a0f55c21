/*
 * Click handler that stores its user in shared state as the pending deletion target.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.User

class DeleteTargetClick(private val user: User, private val deleteTarget: MutableState<User?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = user
    }
}
