/*
 * The detail of one work: images (under a watermark when it is on, and behind a cover for warning
 * works while safe browse is on), title, body, tags, author, affiliation and counts; like,
 * favourite, repost and report, edit and delete for its author; the poll and the relay; and the
 * comments with reply, delete and an input row. Every action runs through its own function in this
 * package and reloads the detail through reloadWorkDetail.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lanbetec.android.R
import org.lanbetec.android.core.Comment
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.WorkDetail

/**
 * Every piece of screen state is a remembered MutableState. The holders themselves, not their
 * values, go to the action functions, so those functions can write results back and trigger
 * recomposition. The delegated locals below read the same holders.
 */
@Composable
fun WorkDetailScreen(workId: String) {
    val c = LocalOgColors.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // request still running at that point is abandoned.
    val scope = rememberCoroutineScope()
    val workState = remember { mutableStateOf<WorkDetail?>(null) }
    val commentsState = remember { mutableStateOf<List<Comment>>(emptyList()) }
    // Starts true, so the first frame shows the loading indicator instead of the not-found message
    // while the first load runs.
    val loadingState = remember { mutableStateOf(true) }
    val commentTextState = remember { mutableStateOf("") }
    val replyToState = remember { mutableStateOf<Comment?>(null) }
    val relayNoteState = remember { mutableStateOf("") }
    val showRelayState = remember { mutableStateOf(false) }
    val reportTextState = remember { mutableStateOf("") }
    val showReportState = remember { mutableStateOf(false) }
    // work and comments are read-only views of the holders. commentText and replyTo are writable,
    // and writing them updates the same holders that are passed on by name.
    val work by workState
    val comments by commentsState
    var commentText by commentTextState
    var replyTo by replyToState
    // A warning work stays covered until the viewer confirms, while safe browse is on.
    var revealed by remember { mutableStateOf(false) }
    // Set by the top-bar delete button. Only the dialog at the bottom actually deletes.
    var confirmDelete by remember { mutableStateOf(false) }

    // Keyed on workId, so the load runs once on entry and again, cancelling the earlier run,
    // whenever a different id is passed in.
    LaunchedEffect(workId) {
        runCatching { reloadWorkDetail(workId, workState, commentsState, loadingState) }
            .onFailure { Store.showToast(it.message ?: "加载失败") }
    }

    // imePadding lifts the whole column, including the bottom input row, above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // A plain local copy of the delegated property, so the null check below can smart-cast it
        // for the rest of the column.
        val w = work
        OgTopBar(title = "作品", onBack = { Store.back() }, actions = {
            if (w != null) {
                if (w.canEdit) {
                    // needLogin returns true and routes to login when no one is signed in, so each
                    // guarded action runs only for a signed-in viewer.
                    OgIconButton(Icons.Filled.Edit, "编辑") { if (!Store.needLogin("编辑")) Store.navigate(Route.Compose(w.id)) }
                    // Only opens the confirmation dialog. The work is deleted from the dialog's
                    // confirm action.
                    OgIconButton(Icons.Filled.Delete, "删除", c.error) { if (!Store.needLogin("删除")) confirmDelete = true }
                }
                OgIconButton(Icons.Filled.Flag, "举报") { if (!Store.needLogin("举报")) showReportState.value = true }
            }
        })
        if (w == null) {
            // loadingState tells a load still running apart from a finished load that left the
            // work null. The early return also skips the input row and the dialog.
            if (loadingState.value) OgLoading() else OgEmpty("作品不存在或已下架")
            return@Column
        }
        // Recomputed on every recomposition. A non-warning work is never covered, and with safe
        // browse off a warning work shows at once. revealed is not keyed on workId, so it stays
        // set if the id changes.
        val covered = w.isWarning && Prefs.safeBrowse() && !revealed
        // weight(1f) gives the list only the height left over, keeping the bottom panel or input
        // row on screen.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (w.isWarning) OgTagChip("预警", c.error, Icons.Filled.Warning)
                    if (w.isPrivate) OgTagChip("私密", c.tertiary)
                    w.warningTags.forEach { OgTagChip(it, c.error) }
                }
                Spacer(Modifier.height(6.dp))
                // A blank title shows a placeholder, so the headline is never empty.
                OgText(w.title.ifBlank { "（无标题）" }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
            // 作者：点击进入主页
            w.author?.let { a -> item {
                Row(Modifier.fillMaxWidth().clickable(onClick = ProfileNavAction(a)), verticalAlignment = Alignment.CenterVertically) {
                    OgAvatar(a.avatar, 40, a.name)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // The badge is joined only when not blank. For example, a blank name with
                        // badge "V" reads "匿名 · V", and "Ann" with no badge reads "Ann".
                        OgText(a.name.ifBlank { "匿名" } + if (a.badge.isNotBlank()) " · ${a.badge}" else "", fontWeight = FontWeight.SemiBold, maxLines = 1)
                        OgText("@${a.uid} · ${timeText(w.createdAt)}", style = MaterialTheme.typography.labelSmall, color = c.muted, maxLines = 1)
                    }
                }
            } }
            // While covered, the warning card replaces only the images and body. Title, author,
            // tags, counts, poll, relay and comments still show.
            if (covered) item {
                OgCard(Modifier.fillMaxWidth(), borderColor = c.error) {
                    OgText("此作品标记了预警内容", fontWeight = FontWeight.Bold, color = c.error)
                    OgText("安全浏览已开启，确认后再查看图片与正文。", style = MaterialTheme.typography.bodySmall, color = c.muted)
                    Spacer(Modifier.height(8.dp))
                    OgButton("我已知晓，继续查看", { revealed = true }, danger = true, small = true)
                }
            } else {
                items(w.images) { id -> WatermarkedImage(id) }
                // A blank body adds no item, so it leaves no empty gap under the images.
                if (w.body.isNotBlank()) item { OgText(w.body, style = MaterialTheme.typography.bodyLarge) }
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // 归属：点击进入归属详情
                    w.affiliation?.let { (affId, affName) -> OgChip(affName, true) { Store.navigate(Route.Affiliations(affId)) } }
                    // Tags are id-to-name pairs, and only the name is shown, prefixed with #.
                    w.tags.forEach { (_, name) -> OgTagChip("#$name", c.secondary) }
                }
            }
            // 计数与互动：点赞 / 收藏 / 转发 / 评论 / 浏览
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Counter(if (w.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "点赞", w.likes, w.liked) {
                        // The click captures w as it was when this frame was composed, and the
                        // holders passed along let likeWork refresh the detail.
                        if (!Store.needLogin("点赞")) scope.launch { likeWork(w, workId, workState, commentsState, loadingState) }
                    }
                    Counter(if (w.faved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, "收藏", w.favs, w.faved) {
                        if (!Store.needLogin("收藏")) scope.launch { favoriteWork(w, workId, workState, commentsState, loadingState) }
                    }
                    Counter(Icons.Filled.Repeat, "转发", w.reposts, w.reposted) {
                        // The action object is built and invoked in one step inside the launched
                        // coroutine.
                        if (!Store.needLogin("转发")) scope.launch { RepostWorkAndReload(w, workId, workState, commentsState, loadingState)() }
                    }
                    // A null click handler makes the counter display-only, with no ripple or click
                    // target.
                    Counter(Icons.Filled.ChatBubbleOutline, "评论", w.comments, false, null)
                    Counter(Icons.Filled.Visibility, "浏览", w.views, false, null)
                }
            }
            w.poll?.let { p -> item {
                // Only the exact status "closed" counts as closed. Any other value, including
                // blank, leaves the poll open.
                val closed = p.status == "closed"
                OgCard(Modifier.fillMaxWidth()) {
                    OgText("投票 · ${p.question}", fontWeight = FontWeight.Bold)
                    // The result is appended after a colon only when it is not blank.
                    if (closed) OgText("已结束" + if (p.result.isNotBlank()) "：${p.result}" else "", style = MaterialTheme.typography.labelSmall, color = c.muted)
                    Spacer(Modifier.height(8.dp))
                    // One vote per viewer; a closed poll only shows its counts.
                    p.options.forEach { o ->
                        OgChip("${o.label} · ${o.votes} 票", p.myVote == o.id) {
                            // && short-circuits, so needLogin, which navigates and toasts, is
                            // reached only for an open poll the viewer has not voted on. A tap on
                            // a closed or already-voted poll does nothing.
                            if (!closed && p.myVote == null && !Store.needLogin("投票")) scope.launch { VotePollAndReload(p, o, workId, workState, commentsState, loadingState)() }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    // Only a viewer who can edit sees this button, and only while the poll is
                    // open.
                    if (w.canEdit && !closed) OgButton("结束投票", { scope.launch { closePollAndReload(p, workId, workState, commentsState, loadingState) } }, small = true, outlined = true)
                }
            } }
            w.relay?.let { r -> item {
                OgCard(Modifier.fillMaxWidth()) {
                    OgText("接龙 · ${r.title}", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    if (r.entries.isEmpty()) OgText("还没有人接龙", style = MaterialTheme.typography.bodySmall, color = c.muted)
                    // Entries are shown by idx, not in list order. Indexes 3, 1, 2 display as 1,
                    // 2, 3.
                    r.entries.sortedBy { it.idx }.forEach { e ->
                        OgText("${e.idx}. ${e.name} @${e.uid}" + if (e.note.isNotBlank()) "：${e.note}" else "", style = MaterialTheme.typography.bodySmall)
                    }
                    // The same exact "closed" check as the poll, so any other status keeps the
                    // join button.
                    if (r.status != "closed") {
                        Spacer(Modifier.height(8.dp))
                        // Only opens the bottom panel. The entry is sent from the panel's submit.
                        OgButton("参与接龙", { if (!Store.needLogin("接龙")) showRelayState.value = true }, small = true, primary = true)
                    }
                }
            } }
            // The header counts the loaded list, which can differ from the w.comments figure in
            // the counter row.
            item { SectionTitle("评论 ${comments.size}") }
            if (comments.isEmpty()) item { OgText("还没有评论，来说两句吧", style = MaterialTheme.typography.bodySmall, color = c.muted) }
            // Keyed by id, so each row's state follows its comment when comments are added or
            // removed. The parent is found only among loaded comments, so a parent not loaded
            // shows no reply-to line.
            items(comments, key = { it.id }) { cm ->
                CommentRow(cm, comments.firstOrNull { it.id == cm.parentId },
                    onReply = { if (!Store.needLogin("回复")) replyTo = cm },
                    onDelete = { scope.launch { deleteCommentAction(cm, workId, workState, commentsState, loadingState) } })
            }
        }
        // 举报 / 接龙的输入面板出现时替换底部的评论输入
        if (showReportState.value) InputPanel("举报作品", reportTextState, "举报理由", { showReportState.value = false }) {
            // A blank reason only toasts, sends nothing and leaves the panel open. The holders
            // passed on let reportWorkAction clear the text and hide the panel.
            if (reportTextState.value.isBlank()) Store.showToast("请填写举报理由")
            else scope.launch { reportWorkAction(workState, reportTextState, showReportState) }
        } else if (showRelayState.value) InputPanel("参与接龙", relayNoteState, "接龙内容（可选）", { showRelayState.value = false }) {
            // The relay note is optional, so there is no blank check before submitting. When both
            // panel flags are set, the report panel wins.
            scope.launch { joinRelayAction(workState, relayNoteState, showRelayState, workId, commentsState, loadingState) }
        } else {
            // 评论输入：回复时显示回复对象，可取消
            replyTo?.let { r ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shown only while a reply target is set. Cancelling clears it, and the
                    // placeholder below switches back.
                    OgText("回复 @${r.author?.name ?: "匿名"}", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = c.muted)
                    OgText("取消", Modifier.clickable { replyTo = null }.padding(6.dp), color = c.primary, size = 12)
                }
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OgField(commentText, { commentText = it }, if (replyTo != null) "写下回复…" else "写评论…", Modifier.weight(1f))
                OgIconButton(Icons.AutoMirrored.Filled.Send, "发送", c.primary) {
                    // Trimmed before the check, so whitespace-only input sends nothing and never
                    // reaches the login gate.
                    val txt = commentText.trim()
                    if (txt.isNotBlank() && !Store.needLogin("评论")) scope.launch {
                        // replyToState and commentTextState are passed as holders so submitComment
                        // can reset the reply target and the field.
                        submitComment(txt, w, replyToState, commentTextState, workId, workState, commentsState, loadingState)
                    }
                }
            }
        }
        // The flag is cleared before the delete launches, so the dialog closes at once, whatever
        // the result.
        if (confirmDelete) OgDialog("删除作品", "删除后不可恢复，确定删除？", confirmText = "删除",
            onConfirm = { confirmDelete = false; scope.launch { deleteWork(w) } }, onDismiss = { confirmDelete = false })
    }
}

/** 作品图：整宽方图；水印开启时右下角叠加猫爪水印与署名 */
@Composable
private fun WatermarkedImage(id: String) {
    // Each image sits in a full-width square, clipped to rounded corners.
    Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))) {
        // Fit scales the whole image inside the square, so non-square images are letterboxed, not
        // cropped.
        RemoteImage(id, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        // Store.watermark is read during composition, so each image shows or hides the overlay
        // when it recomposes.
        if (Store.watermark) Row(Modifier.align(Alignment.BottomEnd).padding(8.dp).alpha(0.75f), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.watermark), null, Modifier.size(22.dp))
            Spacer(Modifier.width(4.dp))
            OgText(stringResource(R.string.watermark_signature), color = Color.White, size = 11)
        }
    }
}

/** 计数按钮：图标（label 为其描述）+ 数字；onClick 为 null 时只显示 */
@Composable
private fun Counter(icon: ImageVector, label: String, count: Int, active: Boolean, onClick: (() -> Unit)?) {
    val c = LocalOgColors.current
    // clip comes before clickable so the ripple stays inside the rounded shape. With no handler, a
    // plain Modifier adds neither.
    val m = if (onClick != null) Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick) else Modifier
    Row(m.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The active flag only changes the icon tint. The number stays muted either way.
        Icon(icon, label, Modifier.size(20.dp), tint = if (active) c.error else c.muted)
        Spacer(Modifier.width(4.dp))
        OgText(count.toString(), style = MaterialTheme.typography.labelMedium, color = c.muted)
    }
}

/** 评论行：头像、名字、时间、被回复者、正文；回复 / 删除（仅自己的） */
@Composable
private fun CommentRow(cm: Comment, parent: Comment?, onReply: () -> Unit, onDelete: () -> Unit) {
    val c = LocalOgColors.current
    // Any comment with a parent is indented one fixed step, so deeper replies get no more indent.
    Row(Modifier.fillMaxWidth().padding(start = if (cm.parentId != null) 24.dp else 0.dp)) {
        OgAvatar(cm.author?.avatar, 32, cm.author?.name ?: "")
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or blank name shows as 匿名. The modifier is null when there is no author,
                // so the name then opens no profile.
                OgText(cm.author?.name?.ifBlank { null } ?: "匿名", cm.author?.let { Modifier.clickable(onClick = ProfileNavAction(it)) }, fontWeight = FontWeight.SemiBold, size = 13)
                Spacer(Modifier.width(6.dp))
                OgText(relativeTime(cm.createdAt), style = MaterialTheme.typography.labelSmall, color = c.muted)
            }
            // The reply-to line appears only when the parent was found in the loaded list.
            if (parent != null) OgText("回复 @${parent.author?.name ?: "匿名"}", style = MaterialTheme.typography.labelSmall, color = c.primary)
            OgText(cm.body, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OgText("回复", Modifier.clickable(onClick = onReply).padding(vertical = 4.dp), color = c.primary, size = 12)
                // Delete is offered only on the viewer's own comments. Reply is offered on every
                // row.
                if (cm.mine) OgText("删除", Modifier.clickable(onClick = onDelete).padding(vertical = 4.dp), color = c.error, size = 12)
            }
        }
    }
}

/** 输入面板（举报理由、接龙内容）：标题、输入框、取消 / 提交 */
@Composable
private fun InputPanel(title: String, text: MutableState<String>, placeholder: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    OgCard(Modifier.fillMaxWidth().padding(12.dp)) {
        OgText(title, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Edits write straight into the caller's holder, so the text survives the panel closing
        // and opening again.
        OgField(text.value, { text.value = it }, placeholder, singleLine = false, minLines = 2)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            OgButton("取消", onDismiss, ghost = true, small = true)
            OgButton("提交", onConfirm, primary = true, small = true)
        }
    }
}
