/*
 * A no-argument callback that navigates the store to the held user's profile route.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

class ProfileNavAction(private val user: User) : () -> Unit {
    override fun invoke() {
        Store.navigate(Route.Profile(user.id))
    }
}
