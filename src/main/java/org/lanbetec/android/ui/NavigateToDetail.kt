package org.lanbetec.android.ui

import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

/**
 * One instance per row; each call navigates to the detail of the work it was made for.
 */
private class NavigateToDetail(private val workId: String) : () -> Unit {

    override fun invoke() {
        Store.navigate(Route.Detail(workId))
    }
}
