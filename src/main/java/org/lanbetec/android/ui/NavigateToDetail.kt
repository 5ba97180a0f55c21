package org.lanbetec.android.ui

import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

/**
 * One shared instance; every call navigates with the same fixed argument, whatever row triggered
 * it.
 */
private object NavigateToDetail : () -> Unit {

    override fun invoke() {
        Store.navigate(Route.Detail(""))
    }
}
