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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.ReportItem
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

@Composable
fun AdminScreen() {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    // Holds a tab label. It must match the strings in the tab list, the when branches below and
    // the when inside the effect exactly.
    var section by remember { mutableStateOf("概览") }
    var stats by remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    var verifies by remember { mutableStateOf(emptyList<VerifyRow>()) }
    var reports by remember { mutableStateOf(emptyList<ReportItem>()) }
    var users by remember { mutableStateOf(emptyList<User>()) }
    var userQuery by remember { mutableStateOf("") }
    var annBody by remember { mutableStateOf("") }
    var anns by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Its value is never read; incrementing it only re-keys the LaunchedEffect to force a refetch.
    var reload by remember { mutableStateOf(0) }
    var rejectTarget by remember { mutableStateOf<VerifyRow?>(null) }
    var rejectReason by remember { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<User?>(null) }

    // Keyed on section and reload, so switching tabs or bumping reload re-runs every query below,
    // and a new key cancels the run still in flight. Stats, users and announcements are fetched on
    // every tab; only the list in rs depends on the tab.
    LaunchedEffect(section, reload) {
        // 一次性拉全量；当前页只用对应片段
        try {
            withContext(Dispatchers.IO) {
                val s = Store.supa
                // With this lower bound on created_at, the gte filters count every row whose
                // created_at is at or after the epoch.
                val from = "1970-01-01T00:00:00"
                stats = listOf(
                    "待认证" to s.count("verify_requests", listOf(Filter.of("status", "eq.pending"))),
                    "举报"   to s.count("reports",          listOf(Filter.of("created_at", "gte.$from"))),
                    "用户"   to s.count("users",            listOf(Filter.of("unlocked_at", "neq.null"))),
                    "作品"   to s.count("works",            listOf(Filter.of("created_at", "gte.$from"))),
                )
                // userQuery is read when the effect runs but is not one of its keys, so typing
                // alone never refetches; the search button's reload++ or a tab switch applies it.
                // A blank query passes a single null entry instead of a filter. At most 100 users,
                // newest unlocked_at first.
                users = s.get("users", listOf(
                    if (userQuery.isNotBlank()) Filter.of("or", "(uid.ilike.*${userQuery}*,nickname.ilike.*${userQuery}*)")
                    else null
                ), select = "*", order = "unlocked_at.desc", limit = 100)
                anns = s.get("announcements", listOf(Filter.of("active", true)),
                    select = "*", order = "created_at.desc", limit = 10
                ).mapNotNull {
                    // Rows without a String id are dropped because the id is the list key and the
                    // target of the take-down update. A missing body becomes an empty string.
                    val id = it["id"] as? String ?: return@mapNotNull null
                    id to ((it["body"] as? String).orEmpty())
                }
                // Only the 认证 and 举报 tabs fetch a list here; on other tabs verifies and reports
                // keep their last values.
                val rs = when (section) {
                    "认证" -> s.get("verify_requests", listOf(
                        Filter.of("status", "eq.pending")
                    ), select = "*", order = "created_at.desc", limit = 50)
                    "举报" -> s.get("reports", emptyList<Filter>(),
                        select = "*", order = "created_at.desc", limit = 50)
                    else -> emptyList()
                }
                if (section == "认证") {
                    // A missing id or applicant_id becomes an empty string. applicantName is
                    // filled in by a second query below.
                    verifies = rs.map { r ->
                        VerifyRow(
                            id = r["id"] as? String ?: "",
                            applicantId = r["applicant_id"] as? String ?: "",
                            reason = (r["reason"] as? String).orEmpty(),
                        )
                    }
                    // 拉昵称
                    val ids = verifies.mapNotNull { it.applicantId.takeIf(String::isNotBlank) }
                    // Skipped when no applicant has an id, so no query with an empty in.() list is
                    // sent.
                    if (ids.isNotEmpty()) {
                        // Builds a PostgREST in-list, e.g. ids ["a1", "b2"] give "in.(a1,b2)".
                        val nicks = s.get("users", listOf(Filter.of("id", "in.(${ids.joinToString(",")})")),
                            select = "id,nickname")
                        val map = nicks.associate { (it["id"] as? String).orEmpty() to (it["nickname"] as? String).orEmpty() }
                        // Applicants missing from the nickname result get an empty name, which the
                        // card shows as 申请人.
                        verifies = verifies.map { it.copy(applicantName = map[it.applicantId].orEmpty()) }
                    }
                }
                if (section == "举报") reports = rs.map { ReportItem.fromMap(it) }
            }
        } catch (e: Throwable) {
            Store.showToast(e.message ?: "加载失败")
        }
    }

    Column(Modifier.fillMaxSize()) {
        OgTopBar("管理后台", onBack = { Store.back() }, subtitle = "画廊主专属")

        // tabs
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            listOf("概览", "认证", "举报", "用户", "公告").forEach { t ->
                OgChip(t, selected = section == t, onClick = { section = t })
            }
        }

        when (section) {
            "概览" -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                stats.forEach { (label, v) ->
                    OgSurface(container = c.surface) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OgText(label, Modifier.weight(1f))
                            OgText("$v", style = MaterialTheme.typography.titleLarge, weight = FontWeight.Bold)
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
                if (verifies.isEmpty()) item { EmptyPanel("暂无待处理申请") }
                items(verifies, key = { it.id }) { v ->
                    OgSurface(container = c.surface) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Uses the first character of the name, or "?" when the name is
                                // empty. The colour is derived from the same name.
                                Avatar(letter = v.applicantName.firstOrNull()?.toString() ?: "?",
                                    color = org.lanbetec.android.core.accentForIdentity(v.applicantName), size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    OgText(v.applicantName.ifBlank { "申请人" }, weight = FontWeight.Bold)
                                    OgText("待处理", style = MaterialTheme.typography.labelSmall, color = c.muted)
                                }
                            }
                            OgText(v.reason, style = MaterialTheme.typography.bodyMedium, color = c.ink, modifier = Modifier.padding(top = 8.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Clears any earlier reason so the dialog opens empty.
                                OgButton("驳回", onClick = { rejectTarget = v; rejectReason = "" }, ghost = true, modifier = Modifier.weight(1f))
                                OgButton("通过认证", modifier = Modifier.weight(1f), onClick = {
                                    scope.launch {
                                        // reload++ afterwards refetches both the pending list and
                                        // the overview counts.
                                        org.lanbetec.android.core.Api.approveVerify(v.applicantId, v.id)
                                        Store.showToast("已通过")
                                        reload++
                                    }
                                })
                            }
                        }
                    }
                }
            }

            "举报" -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (reports.isEmpty()) item { EmptyPanel("暂无新举报") }
                items(reports, key = { it.id }) { r ->
                    OgSurface(container = c.surface) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(letter = "R", color = c.muted, size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    OgText(
                                        when (r.targetType) {
                                            "work"    -> "作品"
                                            "inbox"   -> "留言"
                                            "message" -> "消息"
                                            "system"  -> "系统"
                                            else      -> "用户"
                                        } + " · ${r.targetId.take(8)}…",
                                        weight = FontWeight.Bold
                                    )
                                    // A null createdAt is passed as an empty string.
                                    OgText(relativeTime(r.createdAt ?: ""), style = MaterialTheme.typography.labelSmall, color = c.muted)
                                }
                            }
                            OgText(r.reason, modifier = Modifier.padding(top = 6.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OgButton("驳回", ghost = true, modifier = Modifier.weight(1f), onClick = {
                                    scope.launch {
                                        org.lanbetec.android.core.Api.reportAction(r.id, ReportStatus.Dismissed)
                                        Store.showToast("已驳回")
                                        reload++
                                    }
                                })
                                OgButton("下架 · 警告", modifier = Modifier.weight(1f), onClick = {
                                    scope.launch {
                                        // removeWork = true is what distinguishes this action from
                                        // the dismiss button, which passes only a status.
                                        org.lanbetec.android.core.Api.reportAction(r.id, ReportStatus.Resolved, removeWork = true)
                                        Store.showToast("已下架")
                                        reload++
                                    }
                                })
                            }
                        }
                    }
                }
            }

            "用户" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OgField(userQuery, { userQuery = it }, placeholder = "搜 UID / 昵称", modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    OgButton("搜索", onClick = { reload++ }, small = true)
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(users, key = { it.id }) { u ->
                        OgSurface(container = c.surface) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(letter = u.nickname.firstOrNull()?.toString() ?: "?", color = u.accent, size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    OgText(u.nickname, weight = FontWeight.Bold)
                                    OgText(
                                        "@${u.uid}${u.school?.let { " · $it" } ?: ""}",
                                        style = MaterialTheme.typography.labelSmall, color = c.muted
                                    )
                                }
                                TextButton(onClick = { deleteTarget = u }) {
                                    OgText("删除", color = DangerRed, weight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }

            "公告" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                OgSurface(container = c.surface) {
                    OgField(annBody, { annBody = it }, placeholder = "公告内容", singleLine = false, minLines = 2)
                    Spacer(Modifier.height(8.dp))
                    OgButton("发布公告", onClick = {
                        if (annBody.isBlank()) return@OgButton
                        scope.launch {
                            try {
                                Store.supa.insert("announcements", mapOf(
                                    "body" to annBody,
                                    "active" to true,
                                ))
                                // The field is cleared only after the insert succeeds, so text
                                // from a failed post stays for a retry.
                                annBody = ""
                                Store.showToast("已发布")
                                reload++
                            } catch (e: Throwable) { Store.showToast(e.message ?: "发布失败") }
                        }
                    }, small = true)
                }
                Spacer(Modifier.height(10.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(anns, key = { it.first }) { (id, body) ->
                        OgSurface(container = c.surface) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OgText(body, Modifier.weight(1f))
                                OgButton("下架", ghost = true, onClick = {
                                    scope.launch {
                                        try {
                                            // This hides the announcement rather than deleting it.
                                            // The effect lists only rows with active = true, so it
                                            // drops out after the reload.
                                            Store.supa.update("announcements", mapOf("active" to false),
                                                listOf(Filter.of("id", "eq.$id")))
                                            reload++
                                        } catch (e: Throwable) { Store.showToast(e.message ?: "失败") }
                                    }
                                })
                            }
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
                    try {
                        // The RPC takes the row id, not the uid shown in the dialog text.
                        val id = u.id
                        Store.supa.rpc("admin_delete_user", mapOf("target" to id))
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

    rejectTarget?.let { v ->
        AlertDialog(
            onDismissRequest = { rejectTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // rejectReason is sent as typed and may be empty.
                        org.lanbetec.android.core.Api.rejectVerify(v.applicantId, v.id, rejectReason)
                        Store.showToast("已驳回")
                        // Cleared only after the call returns, so the dialog stays open while the
                        // request runs.
                        rejectTarget = null; rejectReason = ""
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
                    OgField(rejectReason, { rejectReason = it }, placeholder = "驳回理由", singleLine = false, minLines = 2)
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }
}
