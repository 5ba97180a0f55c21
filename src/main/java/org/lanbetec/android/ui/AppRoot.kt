/*
 * Renders the app's root: a splash while a one-time boot effect restores the saved user and, when
 * a token exists, refreshes it from "/me", then the screen chosen by Store.route inside a theme
 * built from Store settings. Navigation state is owned by Store; this code reads Store.route and
 * Store.stack and only calls Store.back, navigate, reset or sets route. A toast overlay and a
 * crash dialog draw above every screen. MainShell keeps a local tab selection, synced from its
 * argument, under a bottom bar whose publish tab opens the composer.
 */
package org.lanbetec.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.CrashGuard
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.ApiException
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser

@Composable
fun AppRoot(initialCrash: String?) {
    // Stays true until the boot effect finishes, so SplashView covers the whole /me round trip.
    var booting by remember { mutableStateOf(true) }
    var crash by remember { mutableStateOf(initialCrash) }
    val context = LocalContext.current

    // Keyed on Unit, so it runs once when AppRoot enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        Store.restoreMe()
        // With a blank token no request is made and booting ends right after restoreMe.
        if (Api.token.isNotBlank()) {
            // runCatching turns any thrown error into the failure branch, so a failed request can
            // never skip the booting = false line.
            runCatching { withContext(Dispatchers.IO) { Api.get("/me") } }
                .onSuccess { res ->
                    Store.cacheMe(res.toString())
                    // The whole response string is cached, while only its "user" object is parsed
                    // into Store.me.
                    Store.me = parseUser(res.o("user"))
                    // Fetched alongside, so the home bell's unread dot does not hold up booting.
                    launch { Store.refreshUnread() }
                }
                .onFailure { e ->
                    if (e is ApiException && e.code == 401) Store.logout()
                }
        }
        booting = false
    }

    // "dark" and "light" force the mode; any other value follows the system setting.
    val dark = if (Store.dark == "dark") true else if (Store.dark == "light") false else isSystemInDarkTheme()
    // MIUI style only for the exact value "miui"; every other value gets MD3.
    OgTheme(
        dark = dark,
        style = if (Store.style == "miui") OgStyle.MIUI else OgStyle.MD3,
        palette = ogPaletteOf(Store.paletteId),
    ) {
        SecureFlag(Store.watermark)
        Box(Modifier.fillMaxSize().background(LocalOgColors.current.bg)) {
            when {
                booting -> SplashView()
                else -> {
                    // Read once into a local because Store.route is a mutable property; the smart
                    // casts in the when below need a stable value.
                    val route = Store.route
                    // Enabled only while Store.stack has entries; with an empty stack the system
                    // handles back itself.
                    BackHandler(enabled = Store.stack.isNotEmpty()) { Store.back() }
                    when (route) {
                        is Route.Main -> MainShell(route.tab)
                        is Route.Detail -> WorkDetailScreen(route.workId)
                        is Route.Compose -> ComposeScreen(route.editId)
                        is Route.Profile -> ProfileScreen(route.userId)
                        is Route.Affiliations -> AffiliationsScreen(route.id)
                        is Route.Chat -> ChatScreen(route.userId)
                        // After login, if Store.back() returns false, Store.reset() runs instead.
                        Route.Auth -> AuthScreen(onLogged = { if (!Store.back()) Store.reset() })
                        Route.Settings -> SettingsScreen()
                        Route.Admin -> AdminScreen()
                        Route.Verify -> VerificationScreen()
                        Route.EditProfile -> EditProfileScreen()
                        Route.Notifications -> NotificationsScreen()
                        Route.Messages -> MessagesScreen()
                        Route.Favorites -> FavoritesScreen()
                        Route.Drafts -> DraftsScreen()
                    }
                }
            }
            // Placed after the route content in the same Box, so the toast and crash dialog draw
            // on top of it.
            ToastHost()
            // Only the first 1500 characters are shown. Both buttons hide the dialog; only
            // confirm also clears the saved record and shows a toast.
            crash?.let { c ->
                OgDialog(
                    "上次启动时发生崩溃",
                    c.take(1500),
                    confirmText = "清掉",
                    dismiss = "关闭",
                    onConfirm = { CrashGuard.clear(context); Store.showToast("已清除崩溃记录"); crash = null },
                    onDismiss = { crash = null },
                )
            }
        }
    }
}

@Composable
private fun SplashView() {
    val c = LocalOgColors.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(78.dp).clip(RoundedCornerShape(22.dp)).background(c.primaryContainer),
                contentAlignment = Alignment.Center,
            ) { OgText("OG", style = MaterialTheme.typography.headlineMedium, color = c.onPrimaryContainer, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(14.dp))
            OgText("OpenGallery", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OgText("画廊论坛 · alpha-5", style = MaterialTheme.typography.labelSmall, color = c.muted)
        }
    }
}

@Composable
private fun ToastHost() {
    val msg = Store.toast
    // Keyed on the message, so a new message cancels the running timer and restarts the 2200 ms
    // countdown before Store.toast is cleared.
    LaunchedEffect(msg) {
        if (msg != null) { delay(2200); Store.toast = null }
    }
    if (msg != null) {
        val c = LocalOgColors.current
        // The 96 dp bottom padding lifts the toast above the bottom-bar area; text is cut at 3
        // lines.
        Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
            Box(
                Modifier.clip(RoundedCornerShape(12.dp)).background(c.onSurface.copy(alpha = 0.92f)).padding(horizontal = 16.dp, vertical = 10.dp),
            ) { OgText(msg, style = MaterialTheme.typography.bodySmall, color = c.bg, maxLines = 3) }
        }
    }
}

@Composable
fun MainShell(tab: Int) {
    // remember has no key, so without the LaunchedEffect below a new tab argument, for example
    // Route.Main(3) while showing 0, would leave the old selection shown.
    var selected by remember { mutableStateOf(tab) }
    LaunchedEffect(tab) { selected = tab }
    val c = LocalOgColors.current
    Scaffold(
        bottomBar = {
            OgBottomBar(tabs = ogTabs, selected = selected, onSelect = { i ->
                when (i) {
                    // The publish tab opens the composer instead of switching tabs.
                    2 -> { if (!Store.needLogin("发布作品")) Store.navigate(Route.Compose()) }
                    else -> { selected = i; Store.route = Route.Main(i) }
                }
            }, accentIndex = 2)
        },
        containerColor = c.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Index 2 is never stored by onSelect, so it and any out-of-range tab fall to
            // HomeScreen.
            when (selected) {
                0 -> HomeScreen()
                1 -> SearchScreen()
                // Guests see the login prompt instead of the message list.
                3 -> if (Store.me == null) GuestGate("登录后才能收发私信") else MessagesScreen()
                4 -> ProfileScreen("me")
                else -> HomeScreen()
            }
        }
    }
}

@Composable
fun GuestGate(text: String) {
    val c = LocalOgColors.current
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(c.primaryContainer), contentAlignment = Alignment.Center) {
            OgText("OG", style = MaterialTheme.typography.titleLarge, color = c.onPrimaryContainer, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        OgText(text, style = MaterialTheme.typography.bodyMedium, color = c.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // The button only navigates to Route.Auth; after login AuthScreen's onLogged returns here
        // through Store.back.
        OgButton("登录 / 注册", { Store.navigate(Route.Auth) })
    }
}

/**
 * Order fixes the indices MainShell switches on: 2 is publish (also accentIndex), 3 messages, 4
 * own profile.
 */
private val ogTabs = listOf(
    OgTab("画廊", Icons.Filled.Home),
    OgTab("搜索", Icons.Filled.Search),
    OgTab("发布", Icons.Filled.Add),
    OgTab("消息", Icons.Filled.Chat),
    OgTab("我的", Icons.Filled.Person),
)

@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    subtitle: String = "",
    actions: @Composable () -> Unit = {},
    content: @Composable (Modifier) -> Unit,
) {
    // Applies the status-bar inset once here, so screens using this scaffold get a top bar below
    // the status bar.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        OgTopBar(title, onBack, subtitle, actions)
        // Content receives a fillMaxSize modifier and decides itself where to apply it.
        content(Modifier.fillMaxSize())
    }
}
