package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

// Profile card content: the stats row, the own-profile or follow/message buttons, and the shortcut row.
@Composable
private fun ColumnScope.ProfileStatsAndActions(
    self: Boolean,
    user: User,
    scope: CoroutineScope,
    colors: OgColors,
    isFollowing: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    followsMe: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        OgStatTile(user.works.toString(), "作品")
        OgStatTile(user.following.toString(), "关注")
        OgStatTile(user.followers.toString(), "粉丝")
    }
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (self) {
            OgButton("编辑资料", { Store.navigate(Route.EditProfile) }, ghost = false, primary = true)
            OgButton("认证申请", { Store.navigate(Route.Verify) }, ghost = false, primary = true)
            // The admin entry needs both conditions: the viewer's own profile and an owner
            // account.
            if (user.isOwner) OgButton("管理后台", { Store.navigate(Route.Admin) }, primary = true)
        } else {
            // Read the follow state once so the label and the ghost style always come from the
            // same value; reading it here also recomposes the button when toggling changes it.
            val following = isFollowing.value
            OgButton(
                text = if (following) "已关注" else "关注",
                onClick = { toggleFollow(scope, user, isFollowing, dirty) },
                ghost = !following,
                primary = true,
            )
            OgButton("私信", {
                // The chat route is pushed only when Store.needLogin returns false for this
                // action.
                if (!Store.needLogin("私信")) Store.navigate(Route.Chat(user.id))
            }, ghost = false, primary = true)
            // This hint appears only on other users' profiles, and only while followsMe is true.
            if (followsMe.value) OgText("已关注你", style = MaterialTheme.typography.labelSmall, color = colors.muted)
        }
    }
    // The shortcut row and its spacer exist only on the viewer's own profile.
    if (self) {
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Shortcut("收藏", Icons.Filled.Bookmark) { Store.navigate(Route.Favorites) }
            Shortcut("草稿", Icons.Filled.Edit) { Store.navigate(Route.Drafts) }
            Shortcut("通知", Icons.Filled.Star) { Store.navigate(Route.Notifications) }
        }
    }
}
