/*
 * Copies a fetched user, both follow flags and the work list into the screen's Compose states, so
 * callers can publish them together in one step.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.User
import org.lanbetec.android.core.Work

internal fun applyProfileState(
    u: User?,
    f: Boolean,
    fm: Boolean,
    list: List<Work>,
    user: MutableState<User?>,
    isFollowing: MutableState<Boolean>,
    followsMe: MutableState<Boolean>,
    works: MutableState<List<Work>>
) {
    user.value = u
    isFollowing.value = f
    followsMe.value = fm
    works.value = list
}
