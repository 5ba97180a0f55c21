package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the same handler as passwordLoginAction: a fresh lambda that forwards every state holder to
 * authScreenSubmit.
 */
fun registerAction(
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
