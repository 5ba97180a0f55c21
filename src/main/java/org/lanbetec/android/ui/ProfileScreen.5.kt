package org.lanbetec.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writing a state's value makes every composable that read it recompose.
 */
private fun setName(name: MutableState<String>, v: String) { name.value = v }
private fun setUid(uid: MutableState<String>, v: String) { uid.value = v }
private fun setBio(bio: MutableState<String>, v: String) { bio.value = v }
private fun setGender(gender: MutableState<String>, v: String) { gender.value = v }
private fun setCommission(commission: MutableState<String>, v: String) { commission.value = v }
private fun setAvatar(avatar: MutableState<String>, v: String) { avatar.value = v }
private fun setBanner(banner: MutableState<String>, v: String) { banner.value = v }
private fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun setUploading(uploading: MutableState<Boolean>, v: Boolean) { uploading.value = v }

/**
 * A read made during composition subscribes the caller to later writes.
 */
private fun getName(name: MutableState<String>): String = name.value
private fun getUid(uid: MutableState<String>): String = uid.value
private fun getBio(bio: MutableState<String>): String = bio.value
private fun getGender(gender: MutableState<String>): String = gender.value
private fun getCommission(commission: MutableState<String>): String = commission.value
private fun getAvatar(avatar: MutableState<String>): String = avatar.value
private fun getBanner(banner: MutableState<String>): String = banner.value
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun getUploading(uploading: MutableState<Boolean>): Boolean = uploading.value

// Save action: disabled while busy; marks the form busy and saves it in the background.
@Composable
private fun SaveButtonText(
    c: OgColors,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    uid: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    commission: MutableState<String>,
    avatar: MutableState<String>,
    banner: MutableState<String>
) {
    // Both the label and the enabled flag read busy during composition, so a change to busy
    // redraws this text.
    OgText(
        text = if (getBusy(busy)) "保存中…" else "保存",
        modifier = Modifier.clickable(enabled = !getBusy(busy)) {
            // Busy is set in the click handler before the coroutine starts, so the recomposed
            // button is disabled and a second tap cannot queue another save. Nothing here sets
            // busy back to false; saveProfile is handed busy along with the fields.
            setBusy(busy, true); scope.launch { saveProfile(name, uid, bio, gender, commission, avatar, banner, busy) }
        }.padding(12.dp),
        color = c.primary, fontWeight = FontWeight.Bold
    )
}
