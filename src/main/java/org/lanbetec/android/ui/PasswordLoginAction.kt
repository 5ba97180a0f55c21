/*
 * Returns a no-argument lambda that forwards every captured argument to authScreenSubmit when
 * called. It passes the MutableState holders themselves rather than their current values.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun passwordLoginAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    register: MutableState<Boolean>,
    mode: MutableState<String>,
    uid: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLogged: () -> Unit,
    account: MutableState<String>,
): () -> Unit = {
    authScreenSubmit(
        scope,
        busy,
        register,
        mode,
        uid,
        name,
        email,
        password,
        onLogged,
        account
    )
}
