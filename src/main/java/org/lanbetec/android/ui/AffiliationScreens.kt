/*
 * Three Compose screens backed by Store: a list of affiliations that switches to a single
 * affiliation's detail when an id is given, that detail view, and a form for applying for artist
 * verification. Each screen keeps its data in remembered Compose state and loads it in a
 * LaunchedEffect, running the Store call on Dispatchers.IO. On the list and verification screens,
 * a `reload` counter is the effect key, so a successful write bumps it and the data is fetched
 * again. Read failures are silently swallowed by runCatching, while write failures are reported
 * through Store.showToast.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Work

@Composable
fun AffiliationsScreen(detailId: String?) {
    // A non-null detailId shows only the detail view, and the early return comes before any list
    // state is remembered.
    if (detailId != null) {
        AffiliationDetail(detailId)
        return
    }
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    var affiliations by remember { mutableStateOf<List<Affiliation>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newIntro by remember { mutableStateOf("") }
    // Used only as the LaunchedEffect key: incrementing it after a successful create restarts the
    // effect and refetches the list.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and again on every reload change. A failed fetch leaves the
    // previous list in place (initially empty), and loading is cleared either way so the indicator
    // does not stay up.
    LaunchedEffect(reload) {
        runCatching { withContext(Dispatchers.IO) { affiliations = Store.affiliations() } }
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        OgTopBar(title = "归属", onBack = { Store.back() })
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Store.me is read during composition; the create toggle and form appear only for a
            // non-null, verified user, and everyone else sees the explanatory hint instead.
            val me = Store.me
            if (me != null && me.isVerified) {
                OgButton(if (creating) "收起新建" else "创建归属", { creating = !creating }, primary = false, small = true)
                if (creating) {
                    Spacer(Modifier.height(10.dp))
                    OgSurface(color = c.surface) {
                        OgText("归属按 IP / 游戏唯一，创建后由画廊主管理。", style = MaterialTheme.typography.labelSmall, color = c.muted)
                        Spacer(Modifier.height(8.dp))
                        OgField(newName, { newName = it }, "归属名（如 蛋仔派对）")
                        Spacer(Modifier.height(8.dp))
                        OgField(newIntro, { newIntro = it }, "归属介绍", singleLine = false, minLines = 3)
                        Spacer(Modifier.height(10.dp))
                        OgButton("创建", {
                            // A blank name is rejected locally with a toast and no request is
                            // made; an empty intro is allowed.
                            if (newName.isBlank()) { Store.showToast("归属名不能为空"); return@OgButton }
                            // Launched in the composable's scope, so the call is cancelled if the
                            // screen leaves composition. The form is cleared, collapsed and reload
                            // bumped only if createAffiliation returns without throwing. On
                            // failure the typed text stays and the exception message, or a
                            // fallback, is toasted.
                            scope.launch {
                                runCatching {
                                    Store.createAffiliation(newName, newIntro)
                                    creating = false; newName = ""; newIntro = ""; reload += 1
                                    Store.showToast("归属已创建")
                                }.onFailure { Store.showToast(it.message ?: "创建失败") }
                            }
                        })
                    }
                }
            } else {
                OgText("认证画师 / 画廊主才能创建归属；其他画师可在认证后创建。", style = MaterialTheme.typography.labelSmall, color = c.muted)
            }
        }
        Spacer(Modifier.height(12.dp))

        if (loading) OgLoading()
        else if (affiliations.isEmpty()) OgEmpty("还没有归属")
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards are keyed by affiliation id so each keeps its identity across reloads; lazy
            // grids reject duplicate keys, so ids must be unique.
            items(affiliations, key = { it.id }) { affiliation ->
                AffiliationItem(affiliation, c)
            }
        }
    }
}

@Composable
private fun AffiliationDetail(id: String) {
    val c = LocalOgColors.current
    var name by remember { mutableStateOf("") }
    var intro by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf<String?>(null) }
    var works by remember { mutableStateOf<List<Work>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on id, so opening a different affiliation refetches. All fields come from one
    // affiliationDetail call; if it throws, they keep their defaults (blank name, no banner, no
    // works) and only loading is cleared.
    LaunchedEffect(id) {
        runCatching {
            withContext(Dispatchers.IO) {
                val data = Store.affiliationDetail(id)
                name = data.name; intro = data.intro; banner = data.banner; works = data.works
            }
        }
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        // While the name is blank, during loading or after a failed fetch, the bar falls back to
        // the generic title.
        OgTopBar(title = if (name.isBlank()) "归属" else name, onBack = { Store.back() })
        // Returning from the Column lambda skips the grid entirely until the fetch has finished.
        if (loading) { OgLoading(); return@Column }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header spans all columns (maxLineSpan is 2 with this grid), so banner and text
            // scroll together above the two-column works list.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    Box(Modifier.fillMaxWidth().height(140.dp)) {
                        // Without a banner URL, a half-transparent primaryContainer block fills
                        // the same 140dp slot so the layout height does not change.
                        banner?.let { RemoteImage(it, Modifier.fillMaxSize(), maxDim = 900) }
                            ?: Box(Modifier.fillMaxSize().background(c.primaryContainer.copy(alpha = 0.5f)))
                    }
                    Column(Modifier.padding(16.dp)) {
                        OgText(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        if (intro.isNotBlank()) OgText(intro, style = MaterialTheme.typography.bodySmall, color = c.muted)
                        Spacer(Modifier.height(6.dp))
                        // The count is the size of the loaded works list, e.g. seven works shows
                        // "7 个作品".
                        OgText("${works.size} 个作品", style = MaterialTheme.typography.labelSmall, color = c.muted)
                    }
                }
            }
            items(works, key = { it.id }) { work -> WorkCard(work) }
        }
    }
}

@Composable
fun VerificationScreen() {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    val statementState = remember { mutableStateOf("") }
    var statement by statementState
    // A snapshot state list, so URLs appended by the uploader and removals from the badges
    // recompose the thumbnail row directly.
    val images = remember { mutableStateListOf<String>() }
    var uploading by remember { mutableStateOf(false) }
    var mine by remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val reloadState = remember { mutableStateOf(0) }
    val reload by reloadState

    // maxFiles is passed as 6; each batch of uploaded URLs is appended, so repeated picks
    // accumulate. onUploading only drives the add button's label.
    val picker = rememberImageUploader(
        maxFiles = 6,
        onUrls = { images.addAll(it) },
        onUploading = { uploading = it },
    )

    // Refetches the user's own applications whenever reload changes; a failure leaves the
    // previously shown records.
    LaunchedEffect(reload) {
        runCatching { withContext(Dispatchers.IO) { mine = Store.myVerifications() } }
    }

    Column(Modifier.fillMaxSize()) {
        OgTopBar(title = "认证画师", onBack = { Store.back() })
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OgSurface(color = c.surfaceHigh) {
                OgText("认证画师权益", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                listOf("用户名和主页显示蓝标", "可以创建归属（一个 IP 一个）", "可以发起投票和接龙").forEach {
                    OgText("· $it", style = MaterialTheme.typography.bodySmall, color = c.muted)
                }
                Spacer(Modifier.height(6.dp))
                OgText("要求：提交原创画作 + 一段说明；禁止 AI 生图。驳回后需等一周才能重新申请。", style = MaterialTheme.typography.labelSmall, color = c.muted)
            }

            val me = Store.me
            // A verified user gets the hint instead of the application form, so only unverified
            // users can submit.
            if (me != null && me.isVerified) {
                OgSurface(color = c.surface) { VerificationPendingHint() }
            } else {
                OgSurface(color = c.surface) {
                    OgField(statement, { statement = it }, "说明：你的画风、原创情况、想创建什么归属", singleLine = false, minLines = 4)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        images.forEachIndexed { i, url ->
                            Box(Modifier.size(76.dp).clip(RoundedCornerShape(10.dp))) {
                                RemoteImage(url, Modifier.fillMaxSize(), maxDim = 400)
                                // Tap the corner badge to remove this image
                                Box(
                                    Modifier.align(Alignment.TopEnd)
                                        .size(18.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(c.bg.copy(alpha = 0.8f))
                                        .clickable { images.removeAt(i) }
                                )
                            }
                        }
                        OgButton(if (uploading) "上传中" else "添加画作", { picker() }, primary = false, small = true)
                    }
                    Spacer(Modifier.height(12.dp))
                    OgButton(if (busy) "提交中…" else "提交认证申请", {
                        // The busy guard drops taps while a submission is in flight; it is set
                        // before launching so a second tap cannot start another request.
                        if (busy) return@OgButton
                        // Length is checked after trimming, so "  abcdefgh  " counts as 8 and is
                        // rejected; at least 10 characters and one image are required.
                        if (statement.trim().length < 10) { Store.showToast("说明至少 10 个字"); return@OgButton }
                        if (images.isEmpty()) { Store.showToast("至少提交一张原创画作"); return@OgButton }
                        busy = true
                        scope.launch {
                            // Posts the trimmed statement and the images; on success the form is
                            // reset and reload bumped, and busy is cleared either way.
                            submitVerification(images, statementState, reloadState, busyState)
                        }
                    }, Modifier.fillMaxWidth())
                }
            }

            if (mine.isNotEmpty()) {
                OgSurface(color = c.surface) {
                    OgText("我的申请记录", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // Each Triple is destructured as status and comment; the third element is not
                    // shown.
                    mine.forEach { (status, comment, _) ->
                        Row(Modifier.padding(vertical = 3.dp)) {
                            // "approved" and "rejected" get their own label and colour; any other
                            // status, including "pending", is shown as under review in the primary
                            // colour.
                            OgTagChip(
                                text = if (status == "approved") "通过" else if (status == "rejected") "驳回" else "审核中",
                                color = when (status) {
                                    "approved" -> c.success
                                    "rejected" -> c.error
                                    else -> c.primary
                                },
                            )
                            Spacer(Modifier.width(8.dp))
                            // A blank comment shows the waiting text only for "pending"; for other
                            // statuses it renders an empty label.
                            OgText(comment.ifBlank { if (status == "pending") "等待审核" else "" }, style = MaterialTheme.typography.labelSmall, color = c.muted)
                        }
                    }
                }
            }
        }
    }
}
