/*
 * Admin console with five tabs: overview counts, verification review, reports, user search and
 * deletion, and announcements. One LaunchedEffect, keyed on the selected tab and a reload counter,
 * loads only the visible tab's data on the IO dispatcher. It hands the state holders themselves to
 * loadAdminSection. Row actions receive the same holders, and the shown ones bump the counter
 * after a successful request, so the tab refetches. Two dialogs, account deletion and verification
 * rejection, appear while their nullable target state is set and close by clearing it.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.ReportItem
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

@Composable
fun AdminScreen() {
    val c = LocalOgColors.current
    // This scope belongs to the composition, so requests launched from buttons are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    // Holds a tab label. It must match the strings in the tab list, the when branches below and
    // the when inside the effect exactly.
    val sectionState = remember { mutableStateOf("概览") }
    var section by sectionState
    // Each pair is (label, count), drawn in list order on the overview tab.
    val statsState = remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    val stats by statsState
    val verifiesState = remember { mutableStateOf(emptyList<VerifyRow>()) }
    val verifies by verifiesState
    val reportsState = remember { mutableStateOf(emptyList<ReportItem>()) }
    val reports by reportsState
    val usersState = remember { mutableStateOf(emptyList<User>()) }
    val users by usersState
    // Not an effect key: typing does not refetch, only the search button's reload bump does.
    val userQueryState = remember { mutableStateOf("") }
    var userQuery by userQueryState
    val annBodyState = remember { mutableStateOf("") }
    var annBody by annBodyState
    // Each pair is (id, body). The id keys the list and builds the delete path in AnnouncementRow.
    val annsState = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val anns by annsState
    // Its value is never read; incrementing it only re-keys the LaunchedEffect to force a refetch.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    // A non-null value shows the reject dialog for that application.
    val rejectTargetState = remember { mutableStateOf<VerifyRow?>(null) }
    var rejectTarget by rejectTargetState
    // Shared by every rejection. It is reset only after a successful reject, so text survives a
    // dismiss and reappears for the next row opened.
    val rejectReasonState = remember { mutableStateOf("") }
    var rejectReason by rejectReasonState
    // A non-null value shows the delete-account dialog for that user.
    val deleteTargetState = remember { mutableStateOf<User?>(null) }
    var deleteTarget by deleteTargetState

    // Keyed on section and reload, so switching tabs or bumping reload re-runs the query below,
    // and a new key cancels the run still in flight. Only the current tab's data is fetched.
    LaunchedEffect(section, reload) {
        // The holders are passed rather than their values, so the loader sees the current tab and
        // query when it runs on IO.
        try {
            withContext(Dispatchers.IO) {
                loadAdminSection(sectionState, statsState, verifiesState, reportsState, userQueryState, usersState, annsState)
            }
        } catch (e: Throwable) {
            // Cancellation from a tab switch or a reload is rethrown, so it ends quietly without a
            // toast. Any other failure shows its message, and the lists keep whatever they held
            // before.
            if (e is CancellationException) throw e
            Store.showToast(e.message ?: "加载失败")
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Back goes through Store rather than a local callback.
        OgTopBar("管理后台", onBack = { Store.back() }, subtitle = "画廊主专属")

        // tabs
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // These labels are the section values themselves. Tapping one sets section, which
            // re-keys the effect and loads that tab.
            listOf("概览", "认证", "举报", "用户", "公告").forEach { t ->
                OgChip(t, selected = section == t, onClick = { section = t })
            }
        }

        // Only these five strings render content, so any other section value shows just the top
        // bar and tabs.
        when (section) {
            "概览" -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                stats.forEach { (label, v) ->
                    OgSurface(color = c.surface) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OgText(label, Modifier.weight(1f))
                            OgText("$v", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                OgText(
                    "认证审核与举报处理都在对应分区。封禁作品会立即从画廊下架。",
                    style = MaterialTheme.typography.labelSmall, color = c.muted
                )
            }

            "认证" -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The placeholder item sits before the rows, so an empty list shows only this
                // message.
                if (verifies.isEmpty()) item { OgEmpty("暂无待处理申请") }
                // Keys must be unique within a LazyColumn, so two applications sharing an id would
                // fail at layout.
                items(verifies, key = { it.id }) { v ->
                    OgSurface(color = c.surface) {
                        // It receives the holders that the reject dialog below reads, along with
                        // reloadState for refreshing after a review.
                        VerifyRowContent(v, c, scope, reloadState, rejectTargetState, rejectReasonState)
                    }
                }
            }

            "举报" -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (reports.isEmpty()) item { OgEmpty("暂无新举报") }
                items(reports, key = { it.id }) { r ->
                    OgSurface(color = c.surface) {
                        // ReportCardContent is built with the reload holder, so its actions can
                        // trigger a refetch of this tab.
                        with(ReportCardContent(r, c, scope, reloadState)) { Content() }
                    }
                }
            }

            "用户" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OgField(userQuery, { userQuery = it }, placeholder = "搜 UID / 昵称", modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // Searching only bumps reload; the effect then runs the query with whatever
                    // userQuery holds at that moment.
                    OgButton("搜索", onClick = { reload++ }, small = true)
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(users, key = { it.id }) { u ->
                        OgSurface(color = c.surface) {
                            // It receives deleteTargetState, the holder the delete dialog at the
                            // end of this screen watches.
                            with(AdminUserRow(u, scope, c, reloadState, deleteTargetState)) { Content() }
                        }
                    }
                }
            }

            "公告" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                OgSurface(color = c.surface) {
                    OgField(annBody, { annBody = it }, placeholder = "公告内容", singleLine = false, minLines = 2)
                    Spacer(Modifier.height(8.dp))
                    // Whitespace-only text is ignored without a toast.
                    OgButton("发布公告", onClick = {
                        if (annBody.isBlank()) return@OgButton
                        scope.launch {
                            // The field is cleared only after the post succeeds, so text from a
                            // failed post stays for a retry.
                            publishAnnouncement(annBodyState, reloadState)
                        }
                    }, small = true)
                }
                Spacer(Modifier.height(10.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The pair is destructured into id and body, and the id serves as the stable
                    // key.
                    items(anns, key = { it.first }) { (id, body) ->
                        OgSurface(color = c.surface) {
                            AnnouncementRow(body, scope, id, reloadState)
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown whenever deleteTarget is non-null; both success and dismiss clear it.
    deleteTarget?.let { u ->
        OgDialog(
            title = "删除账号",
            message = "将删除 @${u.uid} 的账号与其会话，其作品会全部下架。此操作不可恢复。",
            confirmText = "删除",
            onConfirm = {
                scope.launch {
                    // Runs on the launched coroutine; the request itself is moved to IO.
                    try {
                        // The request takes the row id, not the uid shown in the dialog text.
                        withContext(Dispatchers.IO) { deleteUser(u) }
                        Store.showToast("已删除")
                        // On failure deleteTarget stays set, so the dialog stays open for a retry.
                        deleteTarget = null
                        reload++
                    } catch (e: Throwable) {
                        Store.showToast(e.message ?: "失败")
                    }
                }
            },
            onDismiss = { deleteTarget = null }
        )
    }

    // Dismissing only clears rejectTarget, leaving rejectReason as typed.
    rejectTarget?.let { v ->
        AlertDialog(
            onDismissRequest = { rejectTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // rejectReason is sent as typed and may be empty.
                        try { withContext(Dispatchers.IO) { rejectVerify(v, rejectReason) } } catch (e: Throwable) { Store.showToast(e.message ?: "失败"); return@launch }
                        Store.showToast("已驳回")
                        // Cleared only after the call returns, so the dialog stays open while the
                        // request runs.
                        rejectTarget = null; rejectReason = ""
                        // The bump refetches the verification tab so the reviewed application's
                        // row reflects the change.
                        reload++
                    }
                }) { OgText("确认驳回") }
            },
            dismissButton = { TextButton(onClick = { rejectTarget = null }) { OgText("取消") } },
            title = { OgText("驳回申请") },
            text = {
                Column {
                    OgText("驳回后对方需要等待一周才能重新申请。", style = MaterialTheme.typography.labelSmall, color = LocalOgColors.current.muted)
                    Spacer(Modifier.height(8.dp))
                    // Bound to the shared reason state, so edits persist across dialog openings
                    // until a successful reject resets it.
                    OgField(rejectReason, { rejectReason = it }, placeholder = "驳回理由", singleLine = false, minLines = 2)
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }
}
