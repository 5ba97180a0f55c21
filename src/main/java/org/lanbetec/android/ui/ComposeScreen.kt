/*
 * Publishing and editing a work: images through the uploader, title, body, tags (suggestion chips,
 * at most 10), affiliation, private and warning switches with warning tags, and for verified users
 * a poll or a relay. 存草稿 appends {title, body, at} to the "drafts" pref that DraftsScreen reads.
 * Publishing sends POST /works, saving an edit PATCH /works/{id}; both refresh the feed and go back.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Tag
import org.lanbetec.android.core.putIf

/**
 * A null editId creates a new work. A non-null one loads that work into the states below and saves
 * over it. Several fields are kept as MutableState holders rather than delegated vars, so
 * loadWorkForEdit and loadAffiliationsAndTags can write into them from the IO dispatcher.
 */
@Composable
fun ComposeScreen(editId: String?) {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    // Image references exactly as the uploader returns them. They are sent unchanged as the
    // "images" array and capped at 9 by the uploader callback and the add button.
    val images = remember { mutableStateListOf<String>() }
    val tags = remember { mutableStateListOf<String>() }
    val warningTags = remember { mutableStateListOf<String>() }
    val kindState = remember { mutableStateOf("art") }
    val titleState = remember { mutableStateOf("") }
    val bodyTextState = remember { mutableStateOf("") }
    // null means no affiliation; publish sends it as "" in that case.
    val affIdState = remember { mutableStateOf<String?>(null) }
    val privateWorkState = remember { mutableStateOf(false) }
    val warningState = remember { mutableStateOf(false) }
    val affiliationsState = remember { mutableStateOf<List<Affiliation>>(emptyList()) }
    val suggestionsState = remember { mutableStateOf<List<Tag>>(emptyList()) }
    var kind by kindState
    var title by titleState
    var bodyText by bodyTextState
    val affId by affIdState
    var privateWork by privateWorkState
    var warning by warningState
    var pollQuestion by remember { mutableStateOf("") }
    // Starts with two empty fields to match the two-option minimum. Blanks are dropped at publish,
    // so extra empty fields never count.
    val pollOptions = remember { mutableStateListOf("", "") }
    var relayTitle by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }
    // busy blocks a second publish while one is in flight. uploading separately disables both
    // publishing and adding images.
    var busy by remember { mutableStateOf(false) }
    // 认证画师才能发起投票和接龙；编辑时不改作品类型
    val canPollOrRelay = Store.me?.isVerified == true && editId == null

    // Only the free slots are filled: with 7 images and 4 new uploads, take(2) keeps the first
    // two.
    val picker = rememberImageUploader(maxFiles = 9, onUrls = { images.addAll(it.take(9 - images.size)) }, onUploading = { uploading = it })

    // Keyed on editId, so the work loads once per edited id. A failed load leaves the empty form
    // in place and shows a toast.
    LaunchedEffect(editId) {
        if (editId != null) runCatching {
            withContext(Dispatchers.IO) { loadWorkForEdit(editId, images, tags, warningTags, kindState, titleState, bodyTextState, affIdState, privateWorkState, warningState) }
        }.onFailure { Store.showToast(it.message ?: "加载失败") }
    }
    // Failures are swallowed. The affiliation section then stays hidden and no suggestion chips
    // appear.
    LaunchedEffect(Unit) { runCatching { withContext(Dispatchers.IO) { loadAffiliationsAndTags(affiliationsState, suggestionsState) } } }

    fun saveDraft() {
        // A missing or unparsable drafts value starts a fresh array, so saving never fails on bad
        // stored data.
        val arr = runCatching { JSONArray(Prefs.str("drafts")) }.getOrElse { JSONArray() }
        // Only title, body and the current time in epoch milliseconds are stored. Images, tags and
        // switches are not part of a draft.
        arr.put(JSONObject().put("title", title).put("body", bodyText).put("at", System.currentTimeMillis()))
        Prefs.setStr("drafts", arr.toString())
        Store.showToast("已存草稿")
    }

    fun publish() {
        if (busy) return
        if (title.isBlank()) { Store.showToast("标题不能为空"); return }
        // Options are trimmed and blanks removed: ["a", " ", "b "] becomes ["a", "b"], which meets
        // the minimum of two.
        val options = pollOptions.map { it.trim() }.filter { it.isNotBlank() }
        // 投票 / 接龙只在新建时随作品发出；编辑时沿用原有的
        val withPoll = canPollOrRelay && kind == "poll"
        val withRelay = canPollOrRelay && kind == "relay"
        // These checks apply only to the selected kind, so leftover poll text is ignored when
        // publishing a relay or an art work.
        if (withPoll && (pollQuestion.isBlank() || options.size < 2)) { Store.showToast("投票需要问题和至少两个选项"); return }
        if (withRelay && relayTitle.isBlank()) { Store.showToast("接龙需要标题"); return }
        // Title is trimmed but body is sent as typed. Warning tags are sent empty when the warning
        // switch is off, even if the list still holds entries.
        val body = JSONObject().put("kind", kind).put("title", title.trim()).put("body", bodyText)
            .put("images", JSONArray(images.toList())).put("tags", JSONArray(tags.toList()))
            .put("affiliationId", affId ?: "")
            .put("private", privateWork).put("warning", warning)
            .put("warningTags", JSONArray(if (warning) warningTags.toList() else emptyList()))
            .putIf(withPoll, "poll", JSONObject().put("question", pollQuestion.trim()).put("options", JSONArray(options)))
            .putIf(withRelay, "relay", JSONObject().put("title", relayTitle.trim()))
        // Set before launching, so a second tap returns early. It is reset after success or
        // failure alike.
        busy = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { if (editId == null) Api.post("/works", body) else Api.patch("/works/$editId", body) }
                Store.markFeedDirty()
                Store.showToast(if (editId == null) "已发布" else "已保存")
                Store.back()
            }.onFailure { Store.showToast(it.message ?: "发布失败") }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        OgTopBar(title = if (editId == null) "发布作品" else "编辑作品", onBack = { Store.back() })
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OgSurface(color = c.surface) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The remove badge uses the index captured in this composition, and the list
                    // recomposes after each removal.
                    images.forEachIndexed { i, id ->
                        Box(Modifier.size(76.dp).clip(RoundedCornerShape(10.dp))) {
                            RemoteImage(id, Modifier.fillMaxSize(), maxDim = 400)
                            // Tap the corner badge to remove this image
                            Box(Modifier.align(Alignment.TopEnd).size(18.dp).clip(RoundedCornerShape(50)).background(c.bg.copy(alpha = 0.8f)).clickable { images.removeAt(i) })
                        }
                    }
                    // The button disappears at 9 images and is disabled while an upload is
                    // running.
                    if (images.size < 9) OgButton(if (uploading) "上传中" else "添加图片", { picker() }, small = true, enabled = !uploading)
                }
                Spacer(Modifier.height(10.dp))
                OgField(title, { title = it }, "标题")
                Spacer(Modifier.height(8.dp))
                OgField(bodyText, { bodyText = it }, "正文：说说这张画", singleLine = false, minLines = 5)
            }

            OgSurface(color = c.surface) {
                OgText("标签 ${tags.size}/10", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                TagEditor(tags, "添加标签")
                // Suggestions whose name is already a chosen tag are hidden, so each chip offers
                // only new tags.
                val rest = suggestionsState.value.filter { it.name !in tags }
                if (rest.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        rest.forEach { t -> OgChip("#${t.name}", false, AddTagAction(tags, t)) }
                    }
                }
            }

            if (affiliationsState.value.isNotEmpty()) OgSurface(color = c.surface) {
                OgText("归属", fontWeight = FontWeight.Bold)
                // Checked when affId is null. Tapping it clears any selected affiliation.
                OgSettingRow("不关联归属", trailing = { if (affId == null) Icon(Icons.Filled.Check, null, tint = c.primary) }, onClick = { affIdState.value = null })
                affiliationsState.value.forEach { a ->
                    OgSettingRow(a.name, a.intro.ifBlank { null }, trailing = { if (affId == a.id) Icon(Icons.Filled.Check, null, tint = c.primary) }, onClick = SelectAffiliationAction(a, affIdState))
                }
            }

            OgSurface(color = c.surface) {
                OgSettingRow("私密", "只有自己能看到", trailing = { OgSwitch(privateWork) { privateWork = it } })
                OgSettingRow("预警", "血腥黄暴必须标预警", trailing = { OgSwitch(warning) { warning = it } })
                // The editor hides when warning is off, but its list is kept and reappears if the
                // switch is turned back on.
                if (warning) TagEditor(warningTags, "预警标签（如 血腥）")
            }

            // Shown only for a verified user creating a work. When editing, the loaded kind is
            // kept and cannot be changed here.
            if (canPollOrRelay) OgSurface(color = c.surface) {
                OgText("认证画师：发起投票或接龙", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching kind keeps the poll and relay text already entered; publish sends
                    // only the one matching kind.
                    listOf("art" to "普通作品", "poll" to "投票", "relay" to "接龙").forEach { (k, label) -> OgChip(label, kind == k) { kind = k } }
                }
                if (kind == "poll") {
                    Spacer(Modifier.height(8.dp))
                    OgField(pollQuestion, { pollQuestion = it }, "投票问题")
                    pollOptions.forEachIndexed { i, o ->
                        Spacer(Modifier.height(6.dp))
                        // Writes back into the snapshot list by index, which recomposes that
                        // field.
                        OgField(o, { pollOptions[i] = it }, "选项 ${i + 1}")
                    }
                    Spacer(Modifier.height(6.dp))
                    // The options list only grows, up to 10 fields. Blank ones are discarded at
                    // publish instead of being removed here.
                    if (pollOptions.size < 10) OgButton("添加选项", { pollOptions.add("") }, small = true, ghost = true)
                }
                if (kind == "relay") {
                    Spacer(Modifier.height(8.dp))
                    OgField(relayTitle, { relayTitle = it }, "接龙标题")
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OgButton("存草稿", { saveDraft() }, Modifier.weight(1f), outlined = true)
            // Disabled while submitting or uploading. The label shows progress, then "发布" for new
            // works or "保存" for edits.
            OgButton(if (busy) "提交中…" else if (editId == null) "发布" else "保存", { publish() }, Modifier.weight(1f), primary = true, enabled = !busy && !uploading, loading = busy)
        }
    }
}

/** 标签输入：已选标签点击移除，点「添加」经 AddTagAction 追加（最多 10 个，重复跳过） */
@Composable
private fun TagEditor(list: SnapshotStateList<String>, placeholder: String) {
    // Each TagEditor call site keeps its own input text.
    var input by remember { mutableStateOf("") }
    if (list.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip shows the tag followed by ×. Tapping it removes the first entry equal to that
        // tag.
        list.toList().forEach { t -> OgChip("$t ×", true) { list.remove(t) } }
    }
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        OgField(input, { input = it }, placeholder, Modifier.weight(1f))
        OgButton("添加", {
            // Surrounding spaces and one leading # are stripped, so "#cat " becomes "cat". The
            // field is cleared whether or not a tag was added.
            val t = input.trim().removePrefix("#")
            if (t.isNotBlank()) AddTagAction(list, Tag(t, t, 0))()
            input = ""
        }, small = true, ghost = true)
    }
}
