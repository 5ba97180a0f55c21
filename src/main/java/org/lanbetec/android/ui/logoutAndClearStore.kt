package org.lanbetec.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Store

suspend fun logoutAndClearStore() {
    // A failed server request is ignored; the local session is cleared either way.
    runCatching {
        // The request runs on the IO dispatcher; Store.logout runs after it, back on the caller's
        // context.
        withContext(Dispatchers.IO) { requestLogout() }
    }
    Store.logout()
}
