/*
 * Builds the settings, favorites and drafts screens and the backend calls they use. SettingsScreen
 * fetches password status once when it enters composition and keeps its dialog and version-check
 * results in remembered states, which it hands to suspend helpers launched in its own coroutine
 * scope. FavoritesScreen loads its list off the main thread and shows a loading, empty or list
 * view. DraftsScreen reads a JSON string from Prefs. checkLatestVersion compares the backend's
 * version code with VERSION_CODE, then either records the newer release and opens its link or
 * shows a toast.
 */
package org.lanbetec.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.VERSION_CODE
import org.lanbetec.android.core.Work
import org.lanbetec.android.core.i
import org.lanbetec.android.core.jsonBoolean
import org.lanbetec.android.core.parseWorkList
import org.lanbetec.android.core.s

@Composable
fun SettingsScreen() {
    val colors = LocalOgColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = Store.me
    // While true, the upgrade dialog at the bottom of this function is drawn over the screen.
    val upgrade = remember { mutableStateOf(false) }
    val upgradeEmail = remember { mutableStateOf("") }
    val upgradePassword = remember { mutableStateOf("") }
    // Holds (versionCode, versionName, url) only after a newer version is found. The "检查更新"
    // subtitle reads it.
    val latest = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // Starts as true so the upgrade row stays hidden until the status call says otherwise. The
    // state object is passed to upgradeAccountFlow, and hasPassword delegates to the same state
    // for reading.
    val hasPasswordState = remember { mutableStateOf(true) }
    var hasPassword by hasPasswordState

    // Keyed on Unit, so this runs once per entry into composition. Any failure is swallowed and
    // hasPassword keeps its default of true.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadPasswordStatus() } }
            .onSuccess { hasPassword = jsonBoolean(it, "hasPassword") }
    }

    Column(Modifier.fillMaxSize()) {
        OgTopBar(title = "设置", onBack = { Store.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OgText("外观", style = MaterialTheme.typography.labelMedium, color = colors.muted)
            OgSurface(color = colors.surface) { stylePaletteContent() }

            OgText("作品保护", style = MaterialTheme.typography.labelMedium, color = colors.muted)
            OgSurface(color = colors.surface) {
                OgSettingRow(title = "水印与防截屏", subtitle = "看图时叠加你的猫爪水印，并禁止系统截图/录屏", trailing = { watermarkSwitch() }, icon = Icons.Filled.Shield)
                OgText("注意：FLAG_SECURE 会让系统截图变黑，但无法阻止用另一台设备拍摄屏幕。", style = MaterialTheme.typography.labelSmall, color = colors.muted, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                OgDivider()
                OgSettingRow(title = "内容安全浏览", subtitle = "预警内容默认模糊，点击确认后查看", trailing = { safeBrowseSwitch() }, icon = Icons.Filled.Info)
            }

            OgText("账号", style = MaterialTheme.typography.labelMedium, color = colors.muted)
            OgSurface(color = colors.surface) {
                // The owner check wins over verified. A user who is both shows "画廊主", and a user
                // with neither flag, or no user, shows "普通用户".
                OgSettingRow(title = user?.name ?: "", subtitle = "@${user?.uid ?: ""}", trailing = { OgTagChip(if (user?.isOwner == true) "画廊主" else if (user?.verified == true) "认证画师" else "普通用户", if (user?.isVerified == true) colors.primary else colors.muted) })
                OgDivider()
                // The upgrade entry and its divider appear only when the backend reports that the
                // account has no password.
                if (!hasPassword) {
                    OgSettingRow(title = "补邮箱与密码", subtitle = "游客/无密码账号可升级为密码登录", icon = Icons.Filled.Lock, onClick = { upgrade.value = true })
                    OgDivider()
                }
                OgSettingRow(title = "我的收藏", onClick = { Store.navigate(Route.Favorites) })
                OgDivider()
                OgSettingRow(title = "归属列表", onClick = { Store.navigate(Route.Affiliations(null)) })
                OgDivider()
                OgSettingRow(title = "认证画师", onClick = { Store.navigate(Route.Verify) })
                // The admin entry is added only for owners.
                if (user?.isOwner == true) { OgDivider(); OgSettingRow(title = "画廊主管理后台", onClick = { Store.navigate(Route.Admin) }) }
            }

            OgText("关于", style = MaterialTheme.typography.labelMedium, color = colors.muted)
            OgSurface(color = colors.surface) {
                OgSettingRow(title = "OpenGallery", subtitle = "版本 alpha-5 (5) · 包名 org.lanbetec.android")
                OgDivider()
                // Each tap launches a separate check in the screen's scope. Once latest is set,
                // the subtitle switches to the new version name.
                OgSettingRow(title = "检查更新", subtitle = latest.value?.let { "发现新版本 ${it.second}" } ?: "检查后端最新版本", onClick = { scope.launch { checkLatestVersion(latest, context) } })
                OgDivider()
                OgSettingRow(title = "退出登录", onClick = { scope.launch { logoutAndClearStore() } })
            }

            Spacer(Modifier.height(30.dp))
        }
    }

    // Dismissing only clears the flag. The typed email and password stay in their remembered
    // states, so reopening the dialog shows them again.
    if (upgrade.value) {
        AlertDialog(
            shape = RoundedCornerShape(24.dp),
            onDismissRequest = { upgrade.value = false },
            title = { emailPasswordText() },
            text = { Column { OgField(upgradeEmail.value, { upgradeEmail.value = it }, "邮箱"); Spacer(Modifier.height(8.dp)); OgField(upgradePassword.value, { upgradePassword.value = it }, "密码（至少 6 位）", isPassword = true) } },
            confirmButton = { TextButton(onClick = { scope.launch { upgradeAccountFlow(upgradeEmail, upgradePassword, hasPasswordState, upgrade) } }) { saveButtonText() } },
            dismissButton = { TextButton(onClick = { upgrade.value = false }) { cancelButtonText() } },
        )
    }
}

@Composable
fun FavoritesScreen() {
    val colors = LocalOgColors.current
    val list = remember { mutableStateOf<List<Work>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // loading is cleared after success or failure because it sits outside onSuccess. A failed
    // request leaves the list empty, so the empty message is shown.
    LaunchedEffect(Unit) { runCatching { withContext(Dispatchers.IO) { loadFavorites() } }.onSuccess { list.value = parseWorkList(it) }; loading.value = false }
    Column(Modifier.fillMaxSize()) {
        OgTopBar(title = "我的收藏", onBack = { Store.back() })
        when {
            loading.value -> OgLoading()
            list.value.isEmpty() -> OgEmpty("还没有收藏，点作品里的书签图标即可收藏")
            else -> LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keys are work ids, so rows keep their identity when the list changes. LazyColumn
                // rejects duplicate keys, so the ids must be unique.
                items(list.value, key = { it.id }) { work -> WorkCard(work) }
            }
        }
    }
}

@Composable
fun DraftsScreen() {
    val colors = LocalOgColors.current
    // Read once when the screen is first composed. Nothing on this screen assigns drafts.value, so
    // the list does not refresh while it is open.
    val drafts = remember { mutableStateOf(Prefs.str("drafts")) }
    // Stored drafts are a JSON array of {title, body, at}; unreadable data yields an empty list.
    val parsed = remember(drafts.value) {
        // A single runCatching covers the whole array, so one non-object element makes the entire
        // list empty, not just that entry.
        runCatching {
            val array = JSONArray(drafts.value)
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                // Missing fields become "" or 0. For example, [{"title":"A"}] gives ("A", "", 0).
                Triple(item.optString("title"), item.optString("body"), item.optLong("at"))
            }
        }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize()) {
        OgTopBar(title = "草稿箱", onBack = { Store.back() })
        when {
            parsed.isEmpty() -> OgEmpty("没有草稿。发布页可以存草稿。")
            else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                parsed.forEach { draft ->
                    OgSurface(color = colors.surface) {
                        // A blank or missing title shows the "未命名草稿" placeholder.
                        OgText(draft.first.ifBlank { "未命名草稿" }, fontWeight = FontWeight.Bold)
                        if (draft.second.isNotBlank()) OgText(draft.second, style = MaterialTheme.typography.bodySmall, color = colors.muted, maxLines = 3)
                        Spacer(Modifier.height(6.dp))
                        // For a draft stored without "at", the value passed here is 0.
                        OgText(timeText(draft.third), style = MaterialTheme.typography.labelSmall, color = colors.muted)
                    }
                }
            }
        }
    }
}

/** 账号是否已有密码：{hasPassword} */
fun loadPasswordStatus(): JSONObject = Api.get("/auth/status")

/** 我的收藏：作品列表 */
fun loadFavorites(): JSONObject = Api.get("/me/favorites")

/** 通知后端注销当前 token；失败由调用方忽略 */
fun requestLogout() {
    // Any response is discarded.
    Api.post("/auth/logout")
}

/**
 * 检查更新：后端版本号高于本机 VERSION_CODE 时把 (versionCode, versionName, url) 放进 latest，
 * url 不为空时经 context 打开下载地址；否则提示已是最新版本。
 */
suspend fun checkLatestVersion(latest: MutableState<Triple<Int, String, String>?>, context: Context) {
    // The request runs on the IO dispatcher. A failure is turned into a toast, not thrown to the
    // caller.
    runCatching { withContext(Dispatchers.IO) { Api.get("/version") } }
        .onSuccess { j ->
            val code = j.i("versionCode")
            // Only a strictly higher code counts as an update. If VERSION_CODE were 5, a backend
            // value of 6 would record the release, while 5 would show "已是最新版本".
            if (code > VERSION_CODE) {
                latest.value = Triple(code, j.s("versionName"), j.s("url"))
                // A blank url still sets latest, so the subtitle announces the version, but no
                // view intent is started.
                if (j.s("url").isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(j.s("url"))))
            } else Store.showToast("已是最新版本")
        }
        .onFailure { Store.showToast(it.message ?: "检查失败") }
}
