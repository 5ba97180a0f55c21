/*
 * Renders a sign-in card that switches between password login, one-tap guest login and three kinds
 * of registration, and runs the chosen request off the main thread. The composable keeps every
 * input in a remembered MutableState holder and passes the holders themselves, not their current
 * values, to the action builders. authScreenSubmit and authScreenGuestLogin launch on the screen's
 * coroutine scope and raise the shared busy flag, which disables and relabels the buttons. They do
 * the work on Dispatchers.IO and turn failures other than cancellation into toasts.
 * authScreenAfterAuth takes a token, installs it, refreshes the unread count and the profile, and
 * calls onLogged only when a profile is returned.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.R
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

// 登录 / 注册
// - 登录：UID 或邮箱 + 密码，或本机游客快捷登录
// - 注册：邮箱（UID + 昵称 + 邮箱 + 密码）/ 普通（UID + 昵称 + 密码）/ 游客（UID + 昵称）
// - 注册成功后自动登录，保存 token 直接进入主页

@Composable
fun AuthScreen(onLogged: () -> Unit) {
    val c = LocalOgColors.current
    val scope = rememberCoroutineScope()
    // Selects which branch of the card is drawn, and is kept as a holder so the action builders
    // can also read it.
    val registerState = remember { mutableStateOf(false) }
    var register by registerState
    // Compared as plain strings below: "email" shows the email and password fields, "normal" shows
    // only the password field, and "guest" shows neither.
    val modeState = remember { mutableStateOf("email") } // email | normal | guest
    var mode by modeState
    // 登录态：account 可填 UID 或邮箱；注册态：uid / email / password 分开填
    val accountState = remember { mutableStateOf("") }
    var account by accountState
    // One password holder serves both branches, so a password typed on the login side is still
    // filled in after switching to register.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val uidState = remember { mutableStateOf("") }
    var uid by uidState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val busyState = remember { mutableStateOf(false) }
    // Read-only here because only the submit helpers write it; while it is true every action
    // button is disabled and shows its in-progress label.
    val busy by busyState

    // The column scrolls, so the registration form stays reachable when it is taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(28.dp))
        Image(
            painterResource(R.drawable.app_icon),
            null,
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(20.dp))
        )
        Spacer(Modifier.height(14.dp))
        OgText(
            "OpenGallery",
            null,
            MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        OgText(
            "给画师一个干净的画廊",
            null,
            MaterialTheme.typography.bodySmall,
            color = c.muted,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(22.dp))
        OgCard(elevation = 18.dp) {
            // 登录 / 注册 切换
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching tabs only flips the flag and clears no fields, because all holders are
                // remembered for the whole screen.
                OgChip("登录", !register, { register = false })
                OgChip("注册", register, { register = true })
            }
            Spacer(Modifier.height(16.dp))

            if (!register) {
                // ---- 登录：UID 或邮箱 + 密码 ----
                OgField(account, { account = it }, "UID 或邮箱")
                Spacer(Modifier.height(10.dp))
                OgField(password, { password = it }, "密码", isPassword = true)
                Spacer(Modifier.height(18.dp))
                // Receives the same holders, in the same order, as the register button, with
                // accountState last; the UID or email is read from account.
                OgButton(
                    if (busy) "登录中…" else "密码登录",
                    onClick = passwordLoginAction(scope, busyState, registerState, modeState, uidState, nameState, emailState, passwordState, onLogged, accountState), modifier = Modifier.fillMaxWidth(), enabled = !busy
                )
                Spacer(Modifier.height(10.dp))
                // Guest login needs no typed input, so only the busy holder and the callback are
                // passed.
                OgButton(
                    "游客快捷登录（本机）",
                    onClick = guestLoginAction(scope, busyState, onLogged), modifier = Modifier.fillMaxWidth(), enabled = !busy, false
                )
            } else {
                // ---- 注册：身份类型 ----
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OgChip("邮箱注册", mode == "email", { mode = "email" })
                    OgChip("普通注册", mode == "normal", { mode = "normal" })
                    OgChip("游客注册", mode == "guest", { mode = "guest" })
                }
                Spacer(Modifier.height(16.dp))
                // UID 只保留字母、数字和下划线
                OgField(
                    uid,
                    { uid = it.filter { ch -> ch.isLetterOrDigit() || ch == '_' } },
                    "UID（3-20 位，唯一）"
                )
                Spacer(Modifier.height(10.dp))
                OgField(name, { name = it }, "画师名（昵称）")
                // A guest registers with UID and name only; email mode adds the email field, and
                // both email and normal mode add the password field.
                if (mode != "guest") {
                    if (mode == "email") {
                        Spacer(Modifier.height(10.dp))
                        OgField(email, { email = it }, "邮箱")
                    }
                    Spacer(Modifier.height(10.dp))
                    OgField(password, { password = it }, "密码（至少 6 位）", isPassword = true)
                }
                Spacer(Modifier.height(8.dp))
                // The hint follows the selected mode: guest mode warns that the account is tied to
                // this device.
                OgText(
                    if (mode == "guest")
                        "游客账号绑定这台设备，换机无法登录；之后可在设置里补邮箱密码升级。"
                    else "注册后可自定义头像、简介、主页背景。",
                    null,
                    MaterialTheme.typography.labelSmall,
                    color = c.muted
                )
                Spacer(Modifier.height(18.dp))
                OgButton(
                    if (busy) "提交中…" else "注册并登录",
                    onClick = registerAction(scope, busyState, registerState, modeState, uidState, nameState, emailState, passwordState, onLogged, accountState), modifier = Modifier.fillMaxWidth(), enabled = !busy
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        OgText(
            "注册即表示同意：禁止 AI 生图冒充原创，血腥黄暴必须标预警。",
            null,
            MaterialTheme.typography.labelSmall,
            color = c.muted,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Runs authScreenSubmitBody (login or registration) on the IO dispatcher. State holders are
 * passed, so the fields are read when the request starts.
 */
fun authScreenSubmit(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    register: MutableState<Boolean>,
    mode: MutableState<String>,
    uid: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLogged: () -> Unit,
    account: MutableState<String>,
) {
    var busy by busyState
    // Returns without launching when a request is already running, so a repeated tap does not
    // start a second one.
    if (busy) return
    scope.launch {
        busy = true
        // runCatching also catches CancellationException, so the check below keeps a cancelled
        // request from showing a toast. Execution still continues to the busy reset.
        runCatching {
            withContext(Dispatchers.IO) {
                authScreenSubmitBody(register, mode, uid, name, email, password, onLogged, account)
            }
        }.onFailure { e ->
            if (e !is CancellationException) Store.showToast(e.message ?: "操作失败")
        }
        // Reached after success and after any caught failure, so the buttons are enabled again
        // either way.
        busy = false
    }
}

/** 一键游客登录：不用填任何信息，用本机游客账号直接换 token。 */
fun authScreenGuestLogin(scope: CoroutineScope, busyState: MutableState<Boolean>, onLogged: () -> Unit) {
    var busy by busyState
    scope.launch {
        // The same busy holder drives every button on the card, so password login and register are
        // disabled while the guest request runs.
        busy = true
        runCatching {
            withContext(Dispatchers.IO) {
                authScreenGuestLoginBody(onLogged)
            }
            // The server's message is shown, so a network error is not reported as a missing
            // guest account.
        }.onFailure { e -> if (e !is CancellationException) Store.showToast(e.message ?: "这台设备还没有游客账号，可以先游客注册") }
        busy = false
    }
}

/**
 * The token is applied before refreshMe so that the profile request uses it. onLogged runs only
 * when a profile comes back, right away: setting me can replace this screen and cancel its scope,
 * so the unread count is fetched before. Otherwise a toast is shown and the screen stays open.
 */
internal suspend fun authScreenAfterAuth(onLogged: () -> Unit, token: String) {
    Store.applyToken(token)
    Store.refreshUnread()
    // A null profile leaves the user on this screen with a toast rather than calling onLogged.
    if (Store.refreshMe() != null) onLogged() else Store.showToast("登录状态获取失败")
}
