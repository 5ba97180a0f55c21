package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store

@Composable
fun EditProfileScreen() {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    val me = Store.me
    // Fields are seeded once from Store.me and later changes to Store.me do not reset them. With
    // no Store.me, the text fields start empty and the images start null.
    var name     by remember { mutableStateOf(me?.name ?: "") }
    var uid      by remember { mutableStateOf(me?.uid  ?: "") }
    var bio      by remember { mutableStateOf(me?.bio  ?: "") }
    var gender   by remember { mutableStateOf(me?.gender ?: "") }
    var commission by remember { mutableStateOf(me?.commission ?: "") }
    var avatar   by remember { mutableStateOf(me?.avatar) }
    var banner   by remember { mutableStateOf(me?.banner) }
    var busy     by remember { mutableStateOf(false) }
    // One flag is shared by both pickers, so either upload disables both buttons until it ends.
    var uploading by remember { mutableStateOf(false) }

    // maxPick is 1, so only the first URL is kept. An empty result sets avatar to null.
    val pickAvatar = rememberImageUploader(
        maxPick = 1,
        onUploaded = { urls -> avatar = urls.firstOrNull() },
        onUploadingChange = { uploading = it },
    )
    val pickBanner = rememberImageUploader(
        maxPick = 1,
        onUploaded = { urls -> banner = urls.firstOrNull() },
        onUploadingChange = { uploading = it },
    )

    Column(Modifier.fillMaxSize()) {
        OgTopBar("编辑资料", { Store.back() }) {
            // Save needs a non-blank UID and name and no save in progress. An upload in progress
            // does not block it.
            val canSave = !busy && uid.isNotBlank() && name.isNotBlank()
            Text(if (busy) "保存中…" else "保存",
                color = if (canSave) c.accent else c.muted, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = canSave) {
                    scope.launch {
                        // Set before the request so a second tap cannot start a parallel save.
                        busy = true
                        // Any throw in this block, including from refreshMe after a successful
                        // update, shows the failure toast and keeps the screen open.
                        runCatching {
                            Api.updateProfile(
                                uid = uid.trim(),
                                name = name.trim(), bio = bio.trim(),
                                gender = gender.trim(), commission = commission.trim(),
                                avatar = avatar, banner = banner,
                            )
                            // Refreshed before back() so the previous screen reads the saved
                            // profile.
                            Store.refreshMe()
                            Store.toast("已保存")
                            Store.back()
                        }.onFailure { Store.toast("保存失败：${it.message}") }
                        // Runs after both success and failure, so the button is enabled again
                        // either way.
                        busy = false
                    }
                })
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 头像 + 背景
            OgSurface(color = c.surface) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        OgAvatar(name = "我", url = avatar, size = 84.dp)
                        Spacer(Modifier.height(6.dp))
                        OgButton(
                            text = when { uploading -> "上传中…"; avatar.isNullOrBlank() -> "上传头像"; else -> "更换头像" },
                            kind = ButtonKind.Ghost,
                            enabled = !uploading,
                            loading = uploading,
                            onClick = { pickAvatar() },
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.fillMaxWidth()) {
                        OgImage(
                            url = banner,
                            contentDescription = "背景",
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(2.4f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(c.surfaceAlt),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.height(6.dp))
                        OgButton(
                            text = when { uploading -> "上传中…"; banner.isNullOrBlank() -> "上传主页背景"; else -> "更换背景" },
                            kind = ButtonKind.Ghost,
                            enabled = !uploading,
                            loading = uploading,
                            onClick = { pickBanner() },
                        )
                    }
                }
            }

            OgSurface(color = c.surface) {
                OgField(name, { name = it }, label = "画师名 / 昵称")
                Spacer(Modifier.height(10.dp))
                // UID：只保留字母、数字和下划线
                OgField(
                    uid,
                    { uid = it.filter { ch -> ch.isLetterOrDigit() || ch == '_' } },
                    label = "UID（唯一）",
                )
                Spacer(Modifier.height(10.dp))
                OgField(gender, { gender = it }, label = "性别")
                Spacer(Modifier.height(10.dp))
                OgField(commission, { commission = it },
                    label = "约稿状态，如：接稿中 / 暂不接稿 / 仅展示")
                Spacer(Modifier.height(10.dp))
                OgField(bio, { bio = it }, label = "简介", singleLine = false, minLines = 3)
            }
            OgText(
                "UID 修改后旧链接会失效；昵称可随时改。",
                style = MaterialTheme.typography.labelSmall, color = c.muted,
            )
        }
    }
}
