/*
 * Keeps app-wide state in one singleton of Compose observable values, so screens reading them
 * recompose when they change. The appearance fields are read from Prefs once, when the object is
 * first used, and from then on `apply*` writes both the in-memory value and Prefs. Navigation
 * holds the current `route` apart from `stack`: `navigate` pushes the current route before
 * switching, `back` pops it back, and `reset` clears everything to Main. For the session,
 * `applyToken` stores the token, `refreshMe` loads `/me` on the IO dispatcher, caches the raw JSON
 * and sets `me`, `restoreMe` rebuilds `me` from that cache at startup, and `logout` clears all of
 * it.
 */
package org.lanbetec.android.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 全局状态：登录用户、未读数、路由栈、外观偏好、toast、发帖草稿。 */
object Store {
    var me by mutableStateOf<User?>(null)
    var unread by mutableStateOf(0)
    var toast by mutableStateOf<String?>(null)
    /**
     * A counter rather than a flag: each `markFeedDirty` makes a new value, so observers react
     * even when the feed is marked twice in a row.
     */
    var feedDirty by mutableStateOf(0)
    var pendingDraft by mutableStateOf<String?>(null)

    // 路由栈：reset 重置到 Main；navigate 压栈，back 出栈
    var route by mutableStateOf<Route>(Route.Main())
    val stack = mutableStateListOf<Route>()

    /**
     * The private setters force changes through `apply*`, which keeps memory and Prefs in step.
     */
    var style by mutableStateOf(Prefs.style()); private set
    var dark by mutableStateOf(Prefs.dark()); private set
    var watermark by mutableStateOf(Prefs.watermark()); private set
    var paletteId by mutableStateOf(Prefs.palette()); private set

    fun applyStyle(v: String) { style = v; Prefs.setStyle(v) }
    fun applyDark(v: String) { dark = v; Prefs.setDark(v) }
    fun applyWatermark(v: Boolean) { watermark = v; Prefs.setWatermark(v) }
    fun applyPalette(v: String) { paletteId = v; Prefs.setPalette(v) }

    fun navigate(r: Route) { stack.add(route); route = r }
    /**
     * No push here, so `back` skips the replaced screen and returns to whatever was under it.
     */
    fun replace(r: Route) { route = r }
    fun back(): Boolean {
        // Example: with stack [Main, A] and route B, `back` sets route to A and leaves [Main]; on
        // an empty stack it returns false so the caller can handle exit.
        if (stack.isNotEmpty()) { route = stack.removeAt(stack.size - 1); return true }
        return false
    }
    fun reset() { stack.clear(); route = Route.Main() }

    fun showToast(msg: String) { toast = msg }
    fun markFeedDirty() { feedDirty += 1 }
    @JvmName("setUnreadCount") fun setUnread(n: Int) { unread = n }

    // 需要登录的动作：未登录提示并跳登录页，返回 true 表示已拦截
    fun needLogin(what: String = "操作"): Boolean {
        if (me != null) return false
        showToast("登录后才能$what")
        // Stops a second Auth screen from being pushed on top of an open one.
        if (route !is Route.Auth) navigate(Route.Auth)
        return true
    }

    // 启动恢复：从本地缓存的用户快照恢复 me，解析失败则忽略
    fun restoreMe() {
        if (me != null) return
        val raw = Prefs.userJson()
        if (raw.isBlank()) return
        // A corrupt cache leaves `me` null instead of crashing startup.
        runCatching { me = parseUser(JSONObject(raw).o("user")) }
    }

    fun cacheMe(json: String?) {
        if (json == null || json.isBlank()) Prefs.clearUserJson() else Prefs.setUserJson(json)
    }

    suspend fun refreshMe(): User? = withContext(Dispatchers.IO) {
        // A blank token clears `me` and returns null without a network call.
        if (Api.token.isBlank()) { me = null; return@withContext null }
        runCatching {
            val obj = Api.get("/me")
            cacheMe(obj.toString())
            val u = parseUser(obj.o("user"))
            me = u
            u
        }.getOrNull() // 失败时返回 null，保留现有 me 与 token
    }

    suspend fun refreshUnread() = withContext(Dispatchers.IO) {
        if (Api.token.isBlank()) return@withContext
        runCatching { unread = Api.get("/notifications").i("unread") }
    }

    /**
     * Unlike the suspend calls, this has no dispatcher switch and runs on the caller's thread;
     * `mapNotNull` drops list entries that are not JSON objects.
     */
    fun affiliations(): List<Affiliation> = Api.get("/affiliations").a("list").let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { Affiliation(it.s("id"), it.s("name"), it.s("intro"), it.nullableStr("banner"), it.i("works")) }
    }

    suspend fun createAffiliation(name: String, intro: String) = withContext(Dispatchers.IO) {
        Api.post("/affiliations", JSONObject().put("name", name.trim()).put("intro", intro.trim()))
    }

    fun affiliationDetail(id: String): AffiliationDetail {
        val j = Api.get("/affiliations/$id")
        val a = j.o("affiliation") ?: JSONObject()
        return AffiliationDetail(a.s("name"), a.s("intro"), a.nullableStr("banner"), parseWorkList(j))
    }

    // 我的认证申请:(状态, 画廊主的说明, 申请 id)
    fun myVerifications(): List<Triple<String, String, String>> = Api.get("/verifications/mine").a("list").let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { Triple(it.s("status"), it.s("comment"), it.s("id")) }
    }

    fun applyToken(t: String) { Api.token = t; Prefs.setToken(t) }
    fun logout() {
        // Clears the token in memory and in storage, along with the cached user snapshot, so
        // `restoreMe` cannot bring the old user back.
        Api.token = ""; Prefs.clearToken(); Prefs.clearUserJson()
        me = null; unread = 0; reset()
    }
}
