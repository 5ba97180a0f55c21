/*
 * Three Compose screens for notifications, the conversation list and a one-to-one chat. Each
 * screen keeps its rows in remembered state and loads them off the main thread inside a
 * LaunchedEffect. Load errors are caught and dropped, and the loading flag is cleared afterwards
 * in every case. The notification and conversation loaders receive the MutableState itself and
 * write the results into it. The chat screen parses its "/messages" reply here, and after each
 * send it re-fetches the whole thread and then scrolls to the end. All navigation and toasts go
 * through Store.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Conversation
import org.lanbetec.android.core.Message
import org.lanbetec.android.core.Notification
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.lanbetec.android.core.b
import org.lanbetec.android.core.l
import org.lanbetec.android.core.nullableStr
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.s

/**
 * The screen loads once for as long as it stays in composition. If the load fails, the list stays
 * empty, so the user sees the empty message rather than an error.
 */
@Composable
fun NotificationsScreen() {
    val c = LocalOgColors.current
    // The MutableState object is kept, and not only the delegate, so that loadNotifications can
    // write into it; reads through `list` still trigger recomposition.
    val listState = remember { mutableStateOf<List<Notification>>(emptyList()) }
    val list by listState
    var loading by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // Loading also marks everything read and zeroes the unread count.
        runCatching {
            withContext(Dispatchers.IO) { loadNotifications(listState) }
        }
        // This runs whether the load succeeded or threw, because runCatching has already absorbed
        // the exception.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            ,
    ) {
        OgTopBar("通知", onBack = { Store.back() })
        // `loading` is tested first, so an empty list during the first load shows the spinner and
        // not "暂时没有通知".
        when {
            loading -> OgLoading()
            list.isEmpty() -> OgEmpty("暂时没有通知")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
                // Keys must be unique; two notifications with the same id would make LazyColumn
                // throw.
                items(list, key = { it.id }) { n ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = NotificationOpener(n))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A null actor still draws an avatar (with a null source), and the name
                        // below falls back to "画友".
                        OgAvatar(n.actor?.avatar, size = 42)
                        // fill = false lets the text column shrink to fit its content instead of
                        // pushing the unread dot to the far edge.
                        Column(Modifier.weight(1f, fill = false)) {
                            OgText(typeLabel(n.type), size = 14, fontWeight = FontWeight.Bold)
                            OgText(
                                n.actor?.name ?: "画友",
                                size = 13,
                                color = c.muted,
                                maxLines = 1,
                            )
                            // A blank body is skipped entirely, so the row has two lines of text
                            // instead of an empty third.
                            if (n.body.isNotBlank()) OgText(n.body, size = 13, color = c.muted, maxLines = 2)
                        }
                        if (!n.read) Box(
                            Modifier.size(8.dp).clip(CircleShape).background(c.primary),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Any type string not listed here, including new server types, maps to "系统" rather than failing.
 */
private fun typeLabel(t: String) = when (t) {
    "like" -> "赞了你"
    "comment" -> "评论"
    "repost" -> "转发"
    "follow" -> "关注"
    "mention" -> "提到你"
    "message" -> "私信"
    "verify" -> "认证"
    "report" -> "举报处理"
    else -> "系统"
}

/**
 * 消息列表，顶栏右侧有「通知」入口。
 */
@Composable
fun MessagesScreen() {
    val c = LocalOgColors.current
    val listState = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val list by listState
    var loading by remember { mutableStateOf(true) }
    // feedDirty 变化时刷新列表
    val refreshKey = Store.feedDirty
    LaunchedEffect(refreshKey) {
        runCatching {
            withContext(Dispatchers.IO) { loadConversations(listState) }
        }
        // `loading` is never set back to true on a refresh, so the old list stays visible while
        // the new one loads.
        loading = false
    }
    Column(
        Modifier
            .fillMaxSize()
            ,
    ) {
        OgTopBar(
            title = "消息",
            actions = {
                OgText(
                    "通知",
                    modifier = Modifier
                        .clickable { Store.navigate(Route.Notifications) }
                        .padding(12.dp),
                    color = c.primary,
                )
            },
        )
        when {
            loading -> OgLoading()
            // Shown both for a real empty inbox and after a failed first load.
            list.isEmpty() -> OgEmpty("还没有私信。去画师主页点「私信」开始聊天。")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                items(list, key = { it.id }) { conv ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = OpenChatAction(conv))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        OgAvatar(conv.peer.avatar, size = 44)
                        Column(Modifier.weight(1f, fill = false)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // fill = false on the name lets a long name ellipsize while the
                                // unread badge keeps its room.
                                OgText(conv.peer.name, size = 15, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                                // 未读点
                                if (conv.unread > 0) {
                                    Box(
                                        Modifier
                                            .size(16.dp)
                                            .clip(CircleShape)
                                            .background(c.primary),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The badge is capped at two characters: 5 unread shows
                                        // "5", and 12 shows "9+".
                                        OgText(
                                            if (conv.unread > 9) "9+" else "${conv.unread}",
                                            size = 9, fontWeight = FontWeight.Bold, color = Color.White,
                                        )
                                    }
                                }
                            }
                            // Image messages carry an empty body, so a blank preview shows a fixed
                            // label.
                            OgText(
                                conv.lastBody.ifBlank { "[图片]" },
                                size = 12, color = c.muted, maxLines = 1,
                            )
                        }
                        // 时间戳（相对）
                        OgText(
                            relativeTime(conv.lastAt),
                            size = 10, color = c.muted,
                        )
                    }
                }
            }
        }
    }
}

/**
 * All state is tied to this composition and keyed load happens per peerId. `peer` and `mutual`
 * stay null and false until the first reply arrives.
 */
@Composable
fun ChatScreen(peerId: String) {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    var peer by remember { mutableStateOf<User?>(null) }
    // Kept as a MutableState object so that scrollChatToEnd can read the current messages after a
    // reload.
    val messagesState = remember { mutableStateOf<List<Message>>(emptyList()) }
    var list by messagesState
    var mutual by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // Each call replaces the whole message list with the server's copy; nothing is merged or
    // appended locally. Errors are caught here, so callers such as send never see a failed reload.
    suspend fun reload() {
        runCatching {
            withContext(Dispatchers.IO) {
                val j = Api.get("/messages", mapOf("with" to peerId))
                // A reply without "list" gives an empty thread rather than an error.
                val a = j.optJSONArray("list")
                val out = mutableListOf<Message>()
                if (a != null) for (i in 0 until a.length()) {
                    // Entries that are not JSON objects are skipped, so one bad entry does not
                    // drop the rest.
                    val o = a.optJSONObject(i) ?: continue
                    out.add(
                        Message(
                            id = o.s("id"),
                            kind = o.s("kind"),
                            body = o.s("body"),
                            imageId = o.nullableStr("imageId"),
                            mine = o.b("mine"),
                            createdAt = o.l("createdAt"),
                        ),
                    )
                }
                val peerU = parseUser(j.o("peer"))
                val isMutual = j.b("mutual")
                // The three state writes are switched to Main together, so the list, the peer and
                // the mutual flag change in the same frame.
                withContext(Dispatchers.Main) {
                    list = out
                    peer = peerU
                    mutual = isMutual
                }
            }
        }
        // Cleared after the first attempt, even if it failed. Later reloads do not show the
        // spinner again.
        loading = false
    }

    fun send(text: String, kind: String = "text", imageId: String? = null) {
        // Only blank text messages are rejected. Image sends pass an empty text with kind "image"
        // and go through: send("  ") returns at once, while send("", "image", id) posts.
        if (kind == "text" && text.isBlank()) return
        // The coroutine belongs to this composition, so leaving the screen cancels a send that is
        // still running.
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { sendChatMessage(peerId, kind, text, imageId) }
                // The draft is cleared only after sendChatMessage returns. A failed post keeps the
                // text and reaches the toast below.
                input = ""
                // The new message appears only through this re-fetch; if the reload fails, the
                // sent message is not shown until the next successful load.
                reload()
                // Scrolling runs after reload has written messagesState, so the end position
                // includes the new message.
                withContext(Dispatchers.Main) {
                    scrollChatToEnd(listState, messagesState)
                }
            }.onFailure { Store.showToast(it.message ?: "发送失败") }
        }
    }

    LaunchedEffect(peerId) {
        reload()
    }

    // Only the first returned id is sent. An empty result sends nothing, and extra ids are
    // ignored.
    val picker = rememberImageUploader(1, { ids ->
        val first = ids.firstOrNull()
        if (first != null) send("", "image", first)
    })

    Column(
        Modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        // The subtitle reflects the `mutual` flag from the last reload. The "主页" button appears
        // only once `peer` is loaded and opens that user's profile.
        OgTopBar(
            title = peer?.name ?: "私信",
            onBack = { Store.back() },
            subtitle = if (mutual) "互相关注" else "发送图片需要互相关注",
            actions = {
                peer?.let { u ->
                    OgButton(text = "主页", onClick = {
                        Store.navigate(Route.Profile(u.id))
                    }, primary = false, small = true)
                }
            },
        )
        // The spinner is drawn above the message list rather than replacing it, so the list and
        // the input row stay in place while loading.
        if (loading) OgLoading()

        // weight(1f) gives the list all the height left between the top bar and the input row.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                ,
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Message ids serve as list keys and must be unique within a thread.
                items(list, key = { it.id }) { m ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                    ) {
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (m.mine) c.primary else c.muted)
                                .padding(10.dp),
                        ) {
                            // An image message without an imageId falls through to the text branch
                            // and shows its body, which is usually empty.
                            if (m.kind == "image" && m.imageId != null) {
                                RemoteImage(
                                    id = m.imageId,
                                    modifier = Modifier
                                        .width(180.dp)
                                        .height(180.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                )
                            } else {
                                // Text colour follows the bubble colour: onPrimary on the user's
                                // own primary-coloured bubbles, onSurface on the peer's muted
                                // ones.
                                OgText(
                                    m.body, size = 14,
                                    color = if (m.mine) c.onPrimary else c.onSurface,
                                )
                            }
                        }
                    }
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OgIconButton(
                icon = Icons.Filled.Image,
                description = "图片",
                onClick = { picker() },
            )
            Spacer(Modifier.width(6.dp))
            // The field and send share the `input` state; send clears it only after a successful
            // post.
            OgField(value = input, onValueChange = { input = it }, placeholder = "发消息…",
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            // Passes the draft as it is at the moment of the tap; a blank draft is dropped inside
            // send.
            OgIconButton(
                icon = Icons.AutoMirrored.Filled.Send,
                description = "发送",
                onClick = { send(input) },
            )
        }
    }
}
