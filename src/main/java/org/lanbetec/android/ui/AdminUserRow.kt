/*
 * Renders one user as a row in an admin list, with the avatar, name, uid, banned state and three
 * action chips. The role and ban chips launch a coroutine on the caller's scope, send the request
 * on the IO dispatcher, and then increment reload so the caller can refresh. On failure they show
 * a toast with the error message or a fallback. The delete chip sends no request itself; it only
 * stores the user in deleteTarget for whatever code observes that state.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.json.JSONObject

/**
 * reload is only ever incremented here, so a change in its value, not the value itself, is the
 * signal.
 */
internal class AdminUserRow(private val user: User, private val scope: CoroutineScope, private val colors: OgColors, private val reload: MutableState<Int>, private val deleteTarget: MutableState<User?>) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OgAvatar(user.avatar, size = 36)
            Spacer(Modifier.width(10.dp))
            // Weight 1f lets the name column take the leftover width, which pushes the chips to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                OgText(user.name, fontWeight = FontWeight.SemiBold)
                // The suffix and the error color both appear only when user.banned is true.
                OgText("@${user.uid}" + if (user.banned) " · 已封禁" else "", style = MaterialTheme.typography.labelSmall, color = if (user.banned) colors.error else colors.muted)
            }
            Spacer(Modifier.width(6.dp))
            // The reload increment sits inside runCatching after withContext, so it runs only when
            // send() returns without throwing.
            OgChip(if (user.isVerified) "取消认证" else "设为认证", onClick = {
                scope.launch { runCatching { withContext(Dispatchers.IO) { ChangeRoleRequest(user).send() }; reload.value++ }.onFailure { Store.showToast(it.message ?: "失败") } }
            })
            Spacer(Modifier.width(6.dp))
            Spacer(Modifier.width(6.dp))
            OgChip("删号", onClick = { deleteTarget.value = user })
            Spacer(Modifier.width(6.dp))
            OgChip(if (user.banned) "解封" else "封禁", onClick = {
                scope.launch { runCatching { withContext(Dispatchers.IO) { BanRequest(user).send() }; reload.value++ }.onFailure { Store.showToast(it.message ?: "失败") } }
            })
        }
    }
}
