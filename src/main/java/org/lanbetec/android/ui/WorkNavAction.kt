/*
 * A no-argument callback that navigates the store to the detail route of the held work.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Work

class WorkNavAction(private val work: Work) : () -> Unit {
    override fun invoke() {
        Store.navigate(Route.Detail(work.id))
    }
}
