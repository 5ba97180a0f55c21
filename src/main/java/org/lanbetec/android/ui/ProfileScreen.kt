/*
 * Renders a user's profile page and the form for editing one's own profile, both reading from and
 * writing through the shared Store. ProfileScreen keeps its user, works and follow flags in
 * remembered state holders and hands those holders to loadProfile on the IO dispatcher, which
 * fills them in. A keyed LaunchedEffect reruns that load whenever the user id, the page's own
 * dirty flag or Store.feedDirty changes. The header card passes the follow and dirty holders down
 * to the follow action, and any change to dirty is what restarts the load. EditProfileScreen seeds
 * its fields once from Store.me and lets image uploaders set the avatar and banner ids. SaveButton
 * then sets busy before handing every field holder to saveProfile in a coroutine.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User
import org.lanbetec.android.core.Work

/**
 * Shows the profile for userId. The literal id "me" means the signed-in user, whose data comes
 * from the cached Store.me; when nobody is signed in, the sign-in screen is shown instead.
 */
@Composable
fun ProfileScreen(userId: String) {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    val self = userId == "me"
    // 未登录且正在看自己 → 显示登录
    if (self && Store.me == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The sign-in callback only marks the feed dirty. This branch is left once a
            // recomposition finds Store.me set.
            AuthScreen { Store.markFeedDirty() }
        }
        // Returning early skips every remember call below, so the state holders are first created
        // when the profile branch runs.
        return
    }
    // Holders are kept as MutableState, not only as delegated vars, so loadProfile and the stats
    // card can write them from outside this function. The own profile starts from Store.me and
    // renders at once; another user starts at null and shows the spinner.
    val userState = remember { mutableStateOf(if (self) Store.me else null) }
    var user by userState
    val worksState = remember { mutableStateOf(emptyList<Work>()) }
    var works by worksState
    val isFollowingState = remember { mutableStateOf(false) }
    val followsMeState = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Any change to dirty changes a LaunchedEffect key, which cancels the running load and starts
    // a new one. Writing the value it already holds does nothing.
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState

    // userId、本页 dirty 或全局 feedDirty 变化时重新加载
    val feedDirty = Store.feedDirty
    // Store.feedDirty is read into a local so that it becomes a key. A change in any of the three
    // keys cancels this block and restarts it from the top.
    LaunchedEffect(userId, dirty, feedDirty) {
        loading = true
        // runCatching also catches CancellationException. That exception is filtered out of the
        // toast, so leaving the screen or a key change reports no error.
        runCatching {
            // 自己的主页直接取本地资料
            if (self) user = Store.me
            // loadProfile's work runs on Dispatchers.IO. Its results come back through the passed
            // state holders, not through a return value.
            withContext(Dispatchers.IO) {
                loadProfile(self, userId, userState, isFollowingState, followsMeState, worksState)
            }
        }.onFailure { if (it !is CancellationException) Store.showToast(it.message ?: "加载失败") }
        // This line runs after success and after a caught failure alike, so an error does not
        // leave the spinner on.
        loading = false
    }

    // 根页（Main）无返回按钮；栈内页才显示
    val canBack = Store.route !is Route.Main
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // For another user, the title reads "画师" until that user's name has loaded.
        OgTopBar(
            title = if (self) "我的主页" else (user?.name ?: "画师"),
            onBack = if (canBack) { { Store.back() } } else null,
        ) {
            if (self) OgIconButton(Icons.Filled.Settings, "设置") { Store.navigate(Route.Settings) }
        }

        // The spinner replaces the content only while no user is known. Reloading a profile that
        // is already shown keeps the old content on screen, and a finished load that left user
        // null shows the not-found message.
        if (loading && user == null) { OgLoading() }
        else {
            val u = user
            if (u == null) {
                OgEmpty("用户不存在")
            } else {
                // contentPadding adds 100dp after the last item without shrinking the scrollable
                // area.
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Column {
                        // —— 头图（覆盖整屏宽）——
                        Box(Modifier.fillMaxWidth().height(136.dp)) {
                            // The banner is requested with maxDim 900. Without a banner id, a
                            // gradient from primaryContainer to surface fills the same 136dp box.
                            if (u.banner != null) RemoteImage(u.banner, Modifier.fillMaxSize(), maxDim = 900)
                            else Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(c.primaryContainer, c.surface))))
                        }
                        // —— 头像：surface 色描边，上移叠在头图底线（左右各留 14dp）——
                        Row(Modifier.padding(start = 14.dp, end = 14.dp).offset(y = (-36).dp), verticalAlignment = Alignment.Bottom) {
                            // A 78dp circle with 3dp padding leaves a 72dp avatar inside a 3dp
                            // ring of surface colour (78 − 2 × 3 = 72). offset moves only the
                            // drawing, not the layout, so the row still reserves its height and
                            // the −36dp shift overlaps the banner's lower edge.
                            Box(Modifier.size(78.dp).clip(CircleShape).background(c.surface).padding(3.dp)) {
                                OgAvatar(u.avatar, size = 72)
                            }
                        }
                        // —— 身份区（紧跟在头像下，同样上移）——
                        Column(Modifier.padding(horizontal = 14.dp).offset(y = (-24).dp)) {
                            // This column is shifted by −24dp, while the avatar row is shifted by
                            // −36dp. The difference leaves a 12dp gap between the avatar and the
                            // name.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OgText(u.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                                // Verified users show their badge text, or "认证画师" when the badge
                                // is blank.
                                if (u.isVerified) { Spacer(Modifier.width(6.dp)); OgTagChip(u.badge.ifBlank { "认证画师" }, c.primary, Icons.Filled.Star) }
                            }
                            // For example, uid "abc" with gender "x" gives "@abc · x"; a blank
                            // gender gives just "@abc".
                            OgText("@${u.uid}" + (if (u.gender.isNotBlank()) " · ${u.gender}" else ""), color = c.muted, style = MaterialTheme.typography.labelMedium)
                            // A blank commission or bio hides both the chip or text and the spacer
                            // before it, so no empty gap is left.
                            if (u.commission.isNotBlank()) { Spacer(Modifier.height(8.dp)); OgTagChip(u.commission, c.tertiary) }
                            if (u.bio.isNotBlank()) { Spacer(Modifier.height(10.dp)); OgText(u.bio, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 22.sp)) }
                            Spacer(Modifier.height(14.dp))
                            // 自己：编辑资料 / 认证申请 / 快捷入口；他人：关注 / 私信
                            OgCard(pad = 14.dp) {
                                // The holders are passed by reference, so the follow action inside
                                // the card can update isFollowing and dirty directly.
                                ProfileStatsAndActions(self, u, scope, c, isFollowingState, dirtyState, followsMeState)
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
                item { SectionTitle(if (self) "我的作品" else "作品") }
                // An empty list shows one placeholder item; items then adds nothing.
                if (works.isEmpty()) item { OgEmpty("还没有作品") }
                // Work ids serve as item keys, which LazyColumn requires to be unique within the
                // list. The keys also keep each item's state with its work when the list reloads.
                items(works, key = { it.id }) { work ->
                    WorkCard(work, fullBleed = true) { Store.navigate(Route.Detail(work.id)) }
                }
                }
            }
        }
    }
}

// Profile card content: the stats row, the own-profile or follow/message buttons, and the shortcut row.
@Composable
private fun ColumnScope.ProfileStatsAndActions(
    self: Boolean,
    user: User,
    scope: CoroutineScope,
    colors: OgColors,
    isFollowing: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    followsMe: MutableState<Boolean>,
) {
    // The counts come from the User fields as loaded, not from the works list. The works tile can
    // therefore differ from the number of cards shown below.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        OgStatTile(user.works.toString(), "作品")
        OgStatTile(user.following.toString(), "关注")
        OgStatTile(user.followers.toString(), "粉丝")
    }
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (self) {
            OgButton("编辑资料", { Store.navigate(Route.EditProfile) }, ghost = false, primary = true)
            OgButton("认证申请", { Store.navigate(Route.Verify) }, ghost = false, primary = true)
            // The admin entry appears only on the user's own profile, and only when isOwner is
            // set.
            if (user.isOwner) OgButton("管理后台", { Store.navigate(Route.Admin) }, primary = true)
        } else {
            // The value is read on each composition. The label and the ghost style both follow it,
            // so writing isFollowing.value elsewhere restyles the button.
            val following = isFollowing.value
            OgButton(
                text = if (following) "已关注" else "关注",
                onClick = { scope.followIfLoggedIn(user, isFollowing, dirty) },
                ghost = !following,
                primary = true,
            )
            // Messaging requires login. When needLogin returns true, no navigation happens.
            OgButton("私信", {
                if (!Store.needLogin("私信")) Store.navigate(Route.Chat(user.id))
            }, ghost = false, primary = true)
            if (followsMe.value) OgText("已关注你", style = MaterialTheme.typography.labelSmall, color = colors.muted)
        }
    }
    // The shortcut row appears only on the user's own profile, below the action buttons.
    if (self) {
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Shortcut("收藏", Icons.Filled.Bookmark) { Store.navigate(Route.Favorites) }
            Shortcut("草稿", Icons.Filled.Edit) { Store.navigate(Route.Drafts) }
            Shortcut("通知", Icons.Filled.Star) { Store.navigate(Route.Notifications) }
        }
    }
}

/**
 * Shows the value above the label in a bold title style. Unlike OgStatTile, it takes an Int and
 * formats the number itself.
 */
@Composable
private fun Stat(label: String, value: Int) {
    Column(verticalArrangement = Arrangement.Top) {
        OgText(value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OgText(label, style = MaterialTheme.typography.labelSmall, color = LocalOgColors.current.muted)
    }
}

@Composable
private fun Shortcut(label: String, icon: ImageVector, onClick: () -> Unit) {
    val c = LocalOgColors.current
    // Modifier order matters here. clip comes first, so both the background and the click ripple
    // are rounded. clickable comes before padding, so the whole padded area, 16dp wide on each
    // side and 10dp tall above and below, responds to taps.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceHigh)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = c.onSurface)
        Spacer(Modifier.height(4.dp))
        OgText(label, style = MaterialTheme.typography.labelSmall, color = c.muted)
    }
}

// Follow action: only starts the follow request when no login prompt was needed.
private fun CoroutineScope.followIfLoggedIn(u: User, isFollowing: MutableState<Boolean>, dirty: MutableState<Boolean>) {
    // When needLogin returns true, nothing is launched and isFollowing keeps its value.
    if (Store.needLogin("关注画师")) return
    // The coroutine belongs to the screen's rememberCoroutineScope, so it is cancelled if the
    // profile leaves composition while the request is still running.
    launch { profileFollow(u, isFollowing, dirty) }
}

/**
 * Edits the signed-in user's profile. The fields are copied from Store.me once, on first
 * composition, and later changes to Store.me do not refresh them. With no user signed in, every
 * text field starts empty and both images start as null.
 */
@Composable
fun EditProfileScreen() {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    val me = Store.me
    val nameState     = remember { mutableStateOf(me?.name ?: "") }
    var name     by nameState
    val uidState      = remember { mutableStateOf(me?.uid  ?: "") }
    var uid      by uidState
    val bioState      = remember { mutableStateOf(me?.bio  ?: "") }
    var bio      by bioState
    val genderState   = remember { mutableStateOf(me?.gender ?: "") }
    var gender   by genderState
    val commissionState = remember { mutableStateOf(me?.commission ?: "") }
    var commission by commissionState
    val avatarState   = remember { mutableStateOf(me?.avatar) }
    var avatar   by avatarState
    val bannerState   = remember { mutableStateOf(me?.banner) }
    var banner   by bannerState
    val busyState     = remember { mutableStateOf(false) }
    var busy     by busyState
    // Both pickers share one uploading flag, so an avatar upload also disables the banner button,
    // and the other way round.
    var uploading by remember { mutableStateOf(false) }

    // Each picker keeps only the first returned id. An empty result sets the image back to null.
    val pickAvatar = rememberImageUploader(
        maxFiles = 1,
        onUrls = { ids -> avatar = ids.firstOrNull() },
        onUploading = { uploading = it },
    )
    val pickBanner = rememberImageUploader(
        maxFiles = 1,
        onUrls = { ids -> banner = ids.firstOrNull() },
        onUploading = { uploading = it },
    )

    Column(Modifier.fillMaxSize()) {
        OgTopBar("编辑资料", { Store.back() }) {
            // Saving requires a non-blank name and uid. While busy, SaveButton stays in place so
            // it can show its progress label; otherwise the grey "保存" text is shown, and it has no
            // click handler.
            val canSave = !busy && uid.isNotBlank() && name.isNotBlank()
            if (canSave || busy) SaveButton(c, scope, busyState, nameState, uidState, bioState, genderState, commissionState, avatarState, bannerState)
            else Text("保存", color = c.muted, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(12.dp))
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
                        OgAvatar(name = "我", url = avatar, size = 84)
                        Spacer(Modifier.height(6.dp))
                        OgButton(
                            text = when { uploading -> "上传中…"; avatar.isNullOrBlank() -> "上传头像"; else -> "更换头像" },
                            ghost = true,
                            enabled = !uploading,
                            loading = uploading,
                            onClick = { pickAvatar() },
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.fillMaxWidth()) {
                        // With aspectRatio 2.4, a 240dp-wide preview is 100dp tall. The
                        // surfaceHigh background shows wherever the image does not cover the box.
                        RemoteImage(
                            id = banner,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(2.4f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(c.surfaceHigh),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.height(6.dp))
                        OgButton(
                            text = when { uploading -> "上传中…"; banner.isNullOrBlank() -> "上传主页背景"; else -> "更换背景" },
                            ghost = true,
                            enabled = !uploading,
                            loading = uploading,
                            onClick = { pickBanner() },
                        )
                    }
                }
            }

            OgSurface(color = c.surface) {
                OgField(name, { name = it }, placeholder = "画师名 / 昵称")
                // In the UID field below, isLetterOrDigit accepts letters of any script, so "a-b
                // c" becomes "abc". Filtering happens in onValueChange, so rejected characters
                // never reach uidState.
                Spacer(Modifier.height(10.dp))
                // UID：只保留字母、数字和下划线
                OgField(
                    uid,
                    { uid = it.filter { ch -> ch.isLetterOrDigit() || ch == '_' } },
                    placeholder = "UID（唯一）",
                )
                Spacer(Modifier.height(10.dp))
                OgField(gender, { gender = it }, placeholder = "性别")
                Spacer(Modifier.height(10.dp))
                OgField(commission, { commission = it },
                    placeholder = "约稿状态，如：接稿中 / 暂不接稿 / 仅展示")
                Spacer(Modifier.height(10.dp))
                // The bio field is the only multi-line field and shows at least three lines.
                OgField(bio, { bio = it }, placeholder = "简介", singleLine = false, minLines = 3)
            }
            OgText(
                "UID 修改后旧链接会失效；昵称可随时改。",
                style = MaterialTheme.typography.labelSmall, color = c.muted,
            )
        }
    }
}

/**
 * These accessors only read or write .value. A write through them therefore triggers recomposition
 * just as the delegated vars do.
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
private fun SaveButton(
    c: OgColors,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    uid: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    commission: MutableState<String>,
    avatar: MutableState<String?>,
    banner: MutableState<String?>
) {
    // Both the label and clickable's enabled flag read busy. Once busy is set, the next
    // composition shows "保存中…" and ignores further taps.
    OgText(
        text = if (getBusy(busy)) "保存中…" else "保存",
        modifier = Modifier.clickable(enabled = !getBusy(busy)) {
            // busy is set before launching, so the button is disabled before saveProfile starts.
            // saveProfile receives the busy holder, and nothing in this function sets busy back.
            setBusy(busy, true); scope.launch { saveProfile(name, uid, bio, gender, commission, avatar, banner, busy) }
        }.padding(12.dp),
        color = c.primary, fontWeight = FontWeight.Bold
    )
}

// Avatar and banner pickers of the profile edit form, followed by the upload hint.
@Composable
private fun ColumnScope.editProfileSurfaceContent(
    c: OgColors,
    pickAvatar: () -> Unit,
    avatar: MutableState<String?>,
    pickBanner: () -> Unit,
    banner: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
                    // 头像 / 主页背景 预览 + 上传
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes the label take the remaining width, which pushes the
                        // preview to the right edge.
                        OgText("头像", Modifier.weight(1f))
                        Box(
                            Modifier.size(56.dp).clip(CircleShape).clickable { pickAvatar() },
                        ) {
                            // The whole 56dp circle is the tap target that opens the avatar
                            // picker.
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
                            // Only null counts as no banner here; a blank id still goes to
                            // RemoteImage. The form's buttons instead test with isNullOrBlank.
                            if (banner.value != null) {
                                RemoteImage(banner.value, Modifier.fillMaxSize(), maxDim = 600)
                            } else {
                                Box(Modifier.fillMaxSize().background(c.surfaceHighest))
                            }
                        }
                    }
                    // The hint appears only while the shared uploading flag is true.
                    if (uploading.value) {
                        OgText("图片上传中…", style = MaterialTheme.typography.labelSmall, color = c.muted)
                    }

}

// Rethrows this throwable unchanged.
private fun Throwable.rethrow(): Nothing = throw this
