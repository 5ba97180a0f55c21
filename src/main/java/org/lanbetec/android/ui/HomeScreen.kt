/*
 * Builds the home feed: a paged list of works fetched from the /works endpoint for the selected
 * tab, under a header, an optional stats banner and announcement, and a row of tab chips.
 * HomeScreen keeps all feed state in remembered Compose state and shares one load function between
 * the reload effect and the load-more button. The effect is keyed on the tab and Store.feedDirty,
 * and it resets paging and replaces the list. The button appends the next page instead. Each work
 * is drawn by WorkCard, which opens the work's detail route when tapped and blurs the covers of
 * warning works.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Work
import org.lanbetec.android.core.i
import org.lanbetec.android.core.parseWorkList
import org.lanbetec.android.core.s

/**
 * Each pair holds the key sent as the "tab" query value and the label shown on its chip. The list
 * order is the chip order.
 */
private val feedTabs = listOf("latest" to "最新", "hot" to "热门", "following" to "关注", "warning" to "预警")

/** 首页：标签筛选 + 作品列表 + 加载更多 */
@Composable
fun HomeScreen() {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    // The tab key is both a request parameter and a key of the reload effect, so changing it
    // starts a fresh first-page load.
    var tab by remember { mutableStateOf("latest") }
    var list by remember { mutableStateOf<List<Work>>(emptyList()) }
    // This starts true so the first frame shows the loading placeholder rather than the empty
    // message.
    var loading by remember { mutableStateOf(true) }
    var page by remember { mutableStateOf(0) }
    // This becomes true once a response holds fewer than 20 items. It then replaces the load-more
    // button with the end text.
    var end by remember { mutableStateOf(false) }
    var announcement by remember { mutableStateOf("") }
    var loadMore by remember { mutableStateOf<Job?>(null) }
    val listState = rememberLazyListState()
    // Store.feedDirty 作为 key：其变化时列表自动刷新，不依赖切 tab
    val feedDirty = Store.feedDirty

    // The request runs on the IO dispatcher, and the state writes run back on the caller's
    // context. For example, a response of 20 items keeps end false, while a response of 7 items
    // sets end true. On failure only loading is cleared and a toast shows the exception message or
    // a fallback. The list, page and end keep their old values. A cancelled load changes nothing.
    suspend fun load(reset: Boolean) {
        loading = true
        runCatching {
            withContext(Dispatchers.IO) {
                parseWorkList(
                    Api.get(
                        "/works",
                        mapOf(
                            "tab" to tab,
                            "page" to (if (reset) 0 else page + 1).toString(),
                            "limit" to "20"
                        )
                    )
                )
            }
        }.onSuccess { res ->
            if (reset) {
                list = res
                page = 0
            } else {
                // This concatenation builds a new list, so the state write is observed and the
                // LazyColumn recomposes.
                list = list + res
            }
            end = res.size < 20
            // The page counter advances only after a non-empty append. A reset leaves it at 0.
            // It holds the last page loaded, so load-more asks for page + 1.
            if (res.isNotEmpty() && !reset) page += 1
            loading = false
        }.onFailure { e ->
            if (e is CancellationException) throw e
            loading = false
            Store.showToast(e.message ?: "加载失败")
        }
    }

    // This runs on first composition and again whenever tab or feedDirty changes, and a key change
    // cancels the previous run. Clearing end here matters because a failed load leaves end
    // untouched. Otherwise a finished previous tab could hide the load-more button.
    // A load-more still on its way is cancelled too, so its page never joins the new list.
    LaunchedEffect(tab, feedDirty) { loadMore?.cancel(); page = 0; end = false; load(true) }
    // 公告
    LaunchedEffect(Unit) {
        // The announcement is fetched once per entry into composition. A failure or a blank text
        // leaves the string empty, which hides the bar at the announcement item.
        runCatching { withContext(Dispatchers.IO) { fetchAnnouncement() } }.onSuccess { if (it.isNotBlank()) announcement = it }
    }
    // 首页统计：作品/画师/认证
    var stats by remember { mutableStateOf(Triple(0, 0, 0)) }
    // The triple follows the banner labels in order: works, artists, then verified. A failure
    // leaves all zeros, and zeros hide the banner.
    LaunchedEffect(Unit) { runCatching { withContext(Dispatchers.IO) { fetchStats() } }.onSuccess { stats = it } }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                OgHeroHeader("发现 · 分享 · ", "画廊", "在这里看画，也把自己的画挂上来。",
                    trailing = { Box { OgIconButton(Icons.Filled.Notifications, "通知", c.onPrimaryContainer) {
                        // This navigates to notifications only when Store.needLogin returns false
                        // for this reason text.
                        if (!Store.needLogin("查看通知")) Store.navigate(Route.Notifications)
                    }
                    // The unread dot overlays the top end of the bell and is shown only while
                    // Store.unread is positive.
                    if (Store.unread > 0) Box(Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 8.dp).size(7.dp).clip(CircleShape).background(c.error))
                    } })
            }
            item { HomeIntro() }
            // The banner appears when the works or artists count is positive. A positive third
            // count alone does not show it.
            if (stats.first > 0 || stats.second > 0) item {
                OgStatsBanner(
                    listOf(
                        stats.first.toString() to "作品",
                        stats.second.toString() to "画师",
                        stats.third.toString() to "认证"
                    ),
                )
            }
            if (announcement.isNotBlank()) item { AnnouncementBar(announcement) }
            item {
                // 主 Tabs（最新/热门/关注/预警）+ 作品数
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Tapping the active chip does nothing. Tapping another chip changes tab,
                        // which triggers the reload effect, and scrolls to the top in a separate
                        // coroutine.
                        feedTabs.forEach { (key, label) -> OgChip(label, tab == key) { if (tab != key) { tab = key; scope.launch { scrollListToTop(listState) } } } }
                    }
                    // The count is the number of items loaded so far, not a server total.
                    if (list.isNotEmpty()) OgText("共 ${list.size} 篇", style = MaterialTheme.typography.labelMedium, color = c.muted)
                }
            }
            // The placeholder shows only when nothing is loaded yet. During a tab switch the
            // previous tab's items stay visible until the new first page arrives.
            if (loading && list.isEmpty()) item { OgLoading() }
            else if (list.isEmpty()) item {
                // The following tab gets its own empty hint.
                OgEmpty(if (tab == "following") "关注一些画师，这里就会出现他们的新作" else "画廊还空着，去发第一张画吧")
            }
            else {
                // Items are keyed by work id. Compose requires these keys to be unique within the
                // list.
                items(list, key = { it.id }) { w -> WorkCard(w) }
            }
            if (list.isNotEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                    // The button is disabled while a load runs, so two appends cannot start at
                    // once.
                    if (!end) OgButton(if (loading) "加载中…" else "加载更多", { loadMore = scope.launch { load(false) } }, primary = true, enabled = !loading)
                    else OgText("到底了", style = MaterialTheme.typography.labelSmall, color = c.muted)
                }
            }
        }
    }
}

/** 公告横幅：主色淡底 + 喇叭 */
@Composable
private fun AnnouncementBar(text: String) {
    val c = LocalOgColors.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.primary.copy(alpha = 0.1f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Campaign, null, Modifier.size(18.dp), tint = c.primary)
        Spacer(Modifier.width(10.dp))
        // The weight gives the text all width left after the icon, so it wraps up to three lines.
        OgText(text, style = MaterialTheme.typography.bodySmall, maxLines = 3, modifier = Modifier.weight(1f))
    }
}

/** 作品卡片：标签行 + 标题 + 正文摘要 + 封面（预警作品模糊遮罩）+ 作者与互动数据 */
@Composable
fun WorkCard(w: Work, fullBleed: Boolean = false, onClick: () -> Unit = { Store.navigate(Route.Detail(w.id)) }) {
    val c = LocalOgColors.current
    // A tap anywhere on the card runs onClick, by default opening the detail route for this work's id.
    OgCard(radius = 14.dp, borderColor = c.primary, onClick = onClick) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // 标签行：预警/私密各自着色
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                if (w.isWarning) OgTagChip("预警", c.error, Icons.Filled.Warning)
                if (w.isPrivate) OgTagChip("私密", c.tertiary)
                // At most the first three tags are shown.
                w.tags.take(3).forEach { t -> OgTagChip(t, c.secondary) }
                // The placeholder chip appears only when no other chip would be drawn, so the row
                // is never empty.
                if (w.tags.isEmpty() && !w.isWarning && !w.isPrivate) OgTagChip("无标签", c.muted)
            }
            OgText(w.title.ifBlank { "（无标题）" }, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, lineHeight = 27.sp), maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
            if (w.body.isNotBlank()) {
                OgText(w.body, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 25.sp), color = c.muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // The cover row is drawn only for a non-null, non-blank cover.
            w.cover?.takeIf { it.isNotBlank() }?.let { cov ->
                val blur = w.isWarning && Prefs.safeBrowse()
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    // 封面占第一列（1/3 宽度），其余两列留白
                    Box(Modifier.weight(1f).aspectRatio(1f)) {
                        // Warning covers are blurred and then dimmed by a 55% overlay. On Android
                        // versions before 12, Modifier.blur has no effect, so only the overlay
                        // hides the image there.
                        RemoteImage(cov, Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).then(if (blur) Modifier.blur(30.dp) else Modifier), maxDim = 500)
                        if (blur) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(c.bg.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = c.onSurface)
                        }
                    }
                    // With weights of 1 and 2, the square cover takes one third of the row width
                    // after spacing; a full-bleed card gives it the whole row.
                    if (!fullBleed) Spacer(Modifier.weight(2f))
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // 底栏：头像 + 名称/@uid + 点赞数 + 评论数 + 时间
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OgAvatar(w.author?.avatar, 36)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // This falls back to the anonymous label when the author is null or the name is
                // blank.
                OgText(w.author?.name?.takeIf { it.isNotBlank() } ?: "匿名", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp), maxLines = 1, fontWeight = FontWeight.SemiBold)
                OgText("@${w.author?.uid ?: "—"}", style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.5.sp), color = c.muted, maxLines = 1)
            }
            // A liked work shows a filled heart in the error color. Otherwise it shows an outlined
            // heart.
            Icon(if (w.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, Modifier.size(16.dp), tint = if (w.liked) c.error else c.outline)
            Spacer(Modifier.width(4.dp))
            OgText(w.likes.toString(), style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp), color = c.muted, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(12.dp))
            Icon(Icons.Filled.ChatBubbleOutline, null, Modifier.size(16.dp), tint = c.muted)
            Spacer(Modifier.width(4.dp))
            OgText(w.comments.toString(), style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp), color = c.muted, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(12.dp))
            OgText(timeText(w.createdAt), style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp), color = c.muted, fontWeight = FontWeight.Medium)
        }
    }
}

/** 按序号取标签色：0=primary，1=secondary，其余=tertiary */
fun tagToneFor(c: OgColors, index: Int): Color = when (index) { 0 -> c.primary; 1 -> c.secondary; else -> c.tertiary }

/** 首页公告：最新一条生效公告的正文，没有时为空串 */
fun fetchAnnouncement(): String = Api.get("/announcements").s("body")

/** 首页统计：作品数、画师数、认证画师数 */
fun fetchStats(): Triple<Int, Int, Int> {
    val j = Api.get("/stats")
    return Triple(j.i("works"), j.i("users"), j.i("verified"))
}
