package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Avatar and banner pickers of the profile edit form, followed by the upload hint.
@Composable
private fun ColumnScope.editProfileSurfaceContent(
    c: OgColors,
    pickAvatar: () -> Unit,
    avatar: MutableState<String>,
    pickBanner: () -> Unit,
    banner: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
                    // 头像 / 主页背景 预览 + 上传
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted label takes the remaining width, pushing the preview to the
                        // row's end.
                        OgText("头像", Modifier.weight(1f))
                        // Clipping before clickable keeps the touch ripple inside the circle; the
                        // box size matches the 56 passed to OgAvatar.
                        Box(
                            Modifier.size(56.dp).clip(CircleShape).clickable { pickAvatar() },
                        ) {
                            OgAvatar(avatar.value, 56)
                        }
                    }
                    OgDivider()
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OgText("主页背景", Modifier.weight(1f))
                        Box(
                            Modifier.size(72.dp, 46.dp).clip(RoundedCornerShape(8.dp)).clickable { pickBanner() },
                        ) {
                            // With no banner set, a plain surface fill stands in, so the 72×46 tap
                            // target stays visible and the same size.
                            if (banner.value != null) {
                                RemoteImage(banner.value, Modifier.fillMaxSize(), sizePx = 600)
                            } else {
                                Box(Modifier.fillMaxSize().background(c.surfaceHighest))
                            }
                        }
                    }
                    // The hint only shows while the uploading flag is true, and nothing here
                    // disables the pickers meanwhile.
                    if (uploading.value) {
                        OgText("图片上传中…", style = MaterialTheme.typography.labelSmall, color = c.muted)
                    }

}
