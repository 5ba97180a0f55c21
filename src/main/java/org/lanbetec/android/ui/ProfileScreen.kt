package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Work

@Composable
fun ProfileScreen(userId: String) {
    val c = localOgColors.current
    val scope = rememberCoroutineScope()
    val self = userId == "me"
    // 未登录且正在看自己 → 显示登录
    if (self && Store.me == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // After login, marking the feed dirty re-keys the load effects that read
            // Store.feedDirty.
            AuthScreen { Store.markFeedDirty() }
        }
        return
    }
    // On the own page this is seeded from Store.me, so the header renders without waiting for the
    // effect; other users start as null.
    var user by remember { mutableStateOf(if (self) Store.me else null) }
    var works by remember { mutableStateOf(emptyList<Work>()) }
    var isFollowing by remember { mutableStateOf(false) }
    var followsMe by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Only its changes matter: bumping it re-runs the load effect below.
    var dirty by remember { mutableStateOf(0) }

    // userId、本页 dirty 或全局 feedDirty 变化时重新加载
    val feedDirty = Store.feedDirty
    LaunchedEffect(userId, dirty, feedDirty) {
        loading = true
        runCatching {
            withContext(Dispatchers.IO) {
                // 自己的主页直接取本地资料
                if (self) user = Store.me
            }
        }.onFailure { Store.showToast(it.message ?: "加载失败") }
        // Runs whether or not the load threw, because runCatching does not rethrow, so the spinner
        // cannot stay on after a failure.
        loading = false
    }

    // 根页（Main）无返回按钮；栈内页才显示
    val canBack = Store.route !is Route.Main
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OgTopBar(
            title = if (self) "我的主页" else (user?.name ?: "画师"),
            onBack = if (canBack) { { Store.back() } } else null,
        ) {
            if (self) OgIconButton(Icons.Filled.Settings, "设置") { Store.navigate(Route.Settings) }
        }

        // The spinner shows only while there is no user yet; on a reload the previous profile
        // stays on screen instead of flashing back to the spinner.
        if (loading && user == null) { OgLoading() }
        else {
            val u = user
            if (u == null) {
                OgEmpty("用户不存在")
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Column {
                        // —— 头图（覆盖整屏宽）——
                        Box(Modifier.fillMaxWidth().height(136.dp)) {
                            if (u.banner != null) RemoteImage(u.banner, Modifier.fillMaxSize(), maxDimension = 900)
                            else Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(c.primaryContainer, c.surface))))
                        }
                        // —— 头像：surface 色描边，上移叠在头图底线（左右各留 14dp）——
                        Row(Modifier.padding(start = 14.dp, end = 14.dp).offset(y = (-36).dp), verticalAlignment = Alignment.Bottom) {
                            // 78dp minus 3dp padding on each side leaves 72dp, matching the avatar
                            // size, so the surface-coloured ring is 3dp wide.
                            Box(Modifier.size(78.dp).clip(CircleShape).background(c.surface).padding(3.dp)) {
                                OgAvatar(u.avatar, size = 72)
                            }
                        }
                        // —— 身份区（紧跟在头像下，同样上移）——
                        Column(Modifier.padding(horizontal = 14.dp).offset(y = (-24).dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OgText(u.name, style = MaterialTheme.typography.headlineSmall, weight = FontWeight.Bold)
                                // A blank badge falls back to the default label.
                                if (u.isVerified) { Spacer(Modifier.width(6.dp)); OgTagChip(u.badge.ifBlank { "认证画师" }, c.primary, Icons.Filled.Star) }
                            }
                            // Renders "@uid", or "@uid · gender" when gender is not blank.
                            OgText("@${u.uid}" + (if (u.gender.isNotBlank()) " · ${u.gender}" else ""), color = c.muted, style = MaterialTheme.typography.labelMedium)
                            if (u.commission.isNotBlank()) { Spacer(Modifier.height(8.dp)); OgTagChip(u.commission, c.tertiary) }
                            if (u.bio.isNotBlank()) { Spacer(Modifier.height(10.dp)); OgText(u.bio, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 22.sp)) }
                            Spacer(Modifier.height(14.dp))
                            // 自己：发布作品 / 编辑资料；他人：私信 / 关注
                            OgCard(pad = 14.dp) {
                                if (self) {
                                    Text("我的主页", color = c.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                                    Spacer(Modifier.height(10.dp))
                                    Row(Modifier.fillMaxWidth()) {
                                        OgButton("发布作品", onClick = { Store.navigate(Route.Publish) }, modifier = Modifier.weight(1f))
                                        Spacer(Modifier.width(10.dp))
                                        OgButton("编辑资料", onClick = { Store.navigate(Route.EditProfile) }, modifier = Modifier.weight(1f), outlined = true)
                                    }
                                } else {
                                    Text("他人主页", color = c.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                                    Spacer(Modifier.height(10.dp))
                                    Row(Modifier.fillMaxWidth()) {
                                        OgButton("私信", onClick = { Store.openChat(u.id, u.name) }, modifier = Modifier.weight(1f))
                                        Spacer(Modifier.width(10.dp))
                                        // The label and the danger style follow followsMe, not
                                        // isFollowing.
                                        OgButton(if (followsMe) "已关注你" else "关注",
                                            onClick = {
                                                scope.launch {
                                                    // The tap flips isFollowing locally and bumps dirty,
                                                    // which reloads the page.
                                                    isFollowing = !isFollowing
                                                    dirty++
                                                }
                                            },
                                            modifier = Modifier.weight(1f),
                                            danger = followsMe,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
                item { SectionTitle(if (self) "我的作品" else "作品") }
                if (works.isEmpty()) item { OgEmpty("还没有作品") }
                // Keys must be unique within works, since LazyColumn rejects duplicate keys.
                items(works, key = { it.id }) { work ->
                    WorkCard(work, fullBleed = true) { Store.navigate(Route.Profile("me")) }
                }
                }
            }
        }
    }
}
