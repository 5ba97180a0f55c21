/*
 * Returns a no-argument lambda that starts authScreenGuestLogin with the captured scope, busy flag
 * and callback each time it is called.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun guestLoginAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onLogged: () -> Unit,
): () -> Unit = {
    authScreenGuestLogin(
        scope,
        busy,
        onLogged
    )
}
