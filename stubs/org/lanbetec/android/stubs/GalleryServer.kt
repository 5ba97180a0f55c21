// Stand-in for the app's REST backend (the real server can't be had): a small in-memory server on
// the JDK's com.sun.net.httpserver with org.json, serving under /api every endpoint the client
// calls. The start launcher and the tests start it on a loopback port.
// Every answer comes from its state; the first account registered becomes the gallery owner.
package org.lanbetec.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class GalleryServer {
    data class Version(val versionCode: Int, val versionName: String, val url: String = "")

    /** What `GET /version` answers; a test may replace it. */
    @Volatile var version = Version(5, "alpha-5", "")

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base = ""

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val p = Executors.newFixedThreadPool(4) { Thread(it, "gallery-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/api") { handle(it) }
        s.start()
        http = s; pool = p
        base = "http://127.0.0.1:${s.address.port}/api"
        return base
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Img(val mime: String, val bytes: ByteArray)
    private class U(val id: String, var uid: String, var name: String, val at: Long) {
        var email: String? = null; var pass: String? = null; var deviceId: String? = null
        var role = "user"; var verified = false; var banned = false; var deleted = false
        var avatar: String? = null; var banner: String? = null
        var gender = ""; var bio = ""; var commission = ""
    }
    private class W(val id: String, val author: String, val at: Long) {
        var kind = "art"; var title = ""; var body = ""; var images = listOf<String>(); var tags = listOf<String>()
        var aff: String? = null; var private = false; var warning = false; var warningTags = listOf<String>()
        var status = "normal"; var views = 0; var poll: Poll? = null; var relay: Relay? = null
        val likes = mutableSetOf<String>(); val favs = mutableSetOf<String>(); val reposts = mutableSetOf<String>()
    }
    private class Opt(val id: String, val label: String) { val votes = mutableSetOf<String>() }
    private class Poll(val id: String, val work: String, val question: String, val options: List<Opt>) {
        var status = "open"; var result = ""
    }
    private class Relay(val id: String, val work: String, val title: String) {
        var status = "open"; val entries = mutableListOf<JSONObject>()
    }
    private class Cm(val id: String, val work: String, val author: String, val body: String, val parent: String?, val at: Long)
    private class Aff(val id: String, val name: String, val intro: String, val at: Long)
    private class Msg(val id: String, val from: String, val to: String, val kind: String, val body: String, val image: String?, val at: Long) {
        var read = false
    }
    private class Note(
        val id: String, val to: String, val actor: String?, val type: String, val body: String,
        val workId: String?, val refId: String?, val at: Long,
    ) {
        var read = false
    }
    private class Ver(val id: String, val user: String, val statement: String, val images: List<String>, val at: Long) {
        var status = "pending"; var comment = ""; var reviewedAt = 0L
    }
    private class Report(val id: String, val work: String, val reporter: String, val reason: String, val at: Long) {
        var status = "pending"
    }
    private class Ann(val id: String, val body: String, val at: Long)

    private var seq = 0
    private val users = LinkedHashMap<String, U>()
    private val sessions = HashMap<String, String>()
    private val works = LinkedHashMap<String, W>()
    private val comments = LinkedHashMap<String, Cm>()
    private val polls = HashMap<String, Poll>()
    private val relays = HashMap<String, Relay>()
    private val tags = LinkedHashMap<String, String>()
    private val affs = LinkedHashMap<String, Aff>()
    private val follows = LinkedHashSet<Pair<String, String>>()
    private val msgs = mutableListOf<Msg>()
    private val notes = mutableListOf<Note>()
    private val vers = LinkedHashMap<String, Ver>()
    private val reports = LinkedHashMap<String, Report>()
    private val anns = LinkedHashMap<String, Ann>()
    private val images = HashMap<String, Img>()

    /** Empties every store (ids keep counting), so each test starts from a new gallery. */
    @Synchronized fun reset() {
        listOf(users, sessions, works, comments, polls, relays, tags, affs, images).forEach { it.clear() }
        listOf(follows, msgs, notes).forEach { it.clear() }
        listOf(vers, reports, anns).forEach { it.clear() }
        version = Version(5, "alpha-5", "")
    }

    private fun nid(p: String) = "$p${++seq}"
    private fun now() = System.currentTimeMillis()
    private fun hash(p: String) = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun arr(l: Iterable<Any?>) = JSONArray().apply { l.forEach { put(it) } }
    private fun ok() = obj("ok" to true)
    private fun bad(msg: String): Nothing = throw Fail(400, msg)
    private fun JSONObject.t(k: String): String = if (isNull(k)) "" else optString(k).trim()
    private fun JSONObject.strs(k: String): List<String> = optJSONArray(k)?.let { a ->
        (0 until a.length()).map { i -> a.optJSONObject(i)?.t("name") ?: if (a.isNull(i)) "" else a.optString(i).trim() }
    }.orEmpty().filter { it.isNotEmpty() }

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val seg = ex.requestURI.path.removePrefix("/api").split('/').filter { it.isNotEmpty() }
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val body: JSONObject = ex.requestBody.readBytes().toString(Charsets.UTF_8).let {
            if (it.isBlank()) JSONObject() else try { JSONObject(it) } catch (e: Exception) { bad("请求格式错误") }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val me: U? = token?.let { sessions[it] }?.let { users[it] }?.takeIf { !it.deleted && !it.banned }
        val a = mutableListOf<String>()

        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            if (m != method || ps.size != seg.size) return false
            a.clear()
            ps.forEachIndexed { i, p -> if (p == "*") a += seg[i] else if (p != seg[i]) return false }
            return true
        }
        fun user(): U = me ?: throw Fail(401, "请先登录")
        fun owner(): U = user().also { if (it.role != "owner") throw Fail(403, "只有画廊主可以操作") }
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            synchronized(this) { 200 to route(Req(ex)) }
        } catch (f: Fail) {
            f.code to obj("error" to f.message)
        } catch (e: Exception) {
            500 to obj("error" to "服务器出错了：${e.message}")
        }
        val bytes = if (out is Img) out.bytes else out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (out is Img) out.mime else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- serialisation ----
    private fun isVerified(u: U) = u.verified || u.role == "owner"
    private fun listed(w: W) = w.status != "removed" && !w.private
    private fun mayEdit(w: W, me: U?) = me != null && (me.id == w.author || me.role == "owner")
    private fun canSee(w: W, me: U?) = listed(w) || mayEdit(w, me)
    private fun has(s: Set<String>, me: U?) = me != null && me.id in s
    private fun follows(a: String, b: String) = (a to b) in follows

    private fun userJ(u: U) = obj(
        "id" to u.id, "uuid" to u.id, "uid" to u.uid, "name" to u.name, "avatar" to u.avatar, "banner" to u.banner,
        "gender" to u.gender, "bio" to u.bio, "commission" to u.commission, "role" to u.role, "verified" to isVerified(u),
        "banned" to u.banned, "followers" to follows.count { it.second == u.id }, "following" to follows.count { it.first == u.id },
        "works" to works.values.count { it.author == u.id && listed(it) }, "createdAt" to u.at,
    )

    private fun pollJ(p: Poll, me: U?) = obj(
        "id" to p.id, "question" to p.question, "status" to p.status, "result" to p.result,
        "options" to arr(p.options.map { obj("id" to it.id, "label" to it.label, "votes" to it.votes.size) }),
        "myVote" to p.options.firstOrNull { has(it.votes, me) }?.id,
    )

    private fun workJ(w: W, me: U?) = obj(
        "id" to w.id, "kind" to w.kind, "title" to w.title, "content" to w.body, "body" to w.body,
        "author" to users[w.author]?.let { userJ(it) }, "cover" to w.images.firstOrNull(), "images" to arr(w.images),
        "tags" to arr(w.tags.map { obj("id" to it, "name" to tags[it]) }),
        "affiliationId" to w.aff, "affiliationName" to w.aff?.let { affs[it]?.name },
        "private" to w.private, "warning" to w.warning, "warningTags" to arr(w.warningTags), "status" to w.status,
        "likes" to w.likes.size, "favorites" to w.favs.size, "commentsCount" to comments.values.count { it.work == w.id },
        "views" to w.views, "reposts" to w.reposts.size, "createdAt" to w.at,
        "liked" to has(w.likes, me), "faved" to has(w.favs, me), "reposted" to has(w.reposts, me), "canEdit" to mayEdit(w, me),
        "poll" to w.poll?.let { pollJ(it, me) },
        "relay" to w.relay?.let { obj("id" to it.id, "title" to it.title, "status" to it.status, "entries" to arr(it.entries)) },
    )

    private fun commentJ(c: Cm, me: U?) = obj(
        "id" to c.id, "body" to c.body, "parentId" to c.parent, "author" to users[c.author]?.let { userJ(it) },
        "createdAt" to c.at, "mine" to (me?.id == c.author),
    )

    private fun list(l: List<W>, me: U?) = obj("list" to arr(l.map { workJ(it, me) }))
    private fun tagJ(id: String) = obj("id" to id, "name" to tags[id], "count" to works.values.count { listed(it) && id in it.tags })
    private fun affJ(a: Aff) = obj("id" to a.id, "name" to a.name, "intro" to a.intro, "works" to works.values.count { listed(it) && it.aff == a.id })
    private fun annList() = arr(anns.values.reversed().map { obj("id" to it.id, "body" to it.body, "createdAt" to it.at) })

    private fun noteJ(n: Note) = obj(
        "id" to n.id, "type" to n.type, "body" to n.body, "actorName" to n.actor?.let { users[it]?.name },
        "actor" to n.actor?.let { users[it] }?.let { userJ(it) }, "refId" to n.refId, "workId" to n.workId,
        "read" to n.read, "createdAt" to n.at,
    )

    private fun notify(to: String, actor: U?, type: String, body: String, workId: String? = null) {
        if (to == actor?.id || users[to]?.deleted != false) return
        notes += Note(nid("n"), to, actor?.id, type, body, workId, workId ?: actor?.id, now())
    }

    // ---- lookups ----
    private fun findUser(x: String, me: U?): U =
        if (x == "me") me ?: throw Fail(401, "请先登录")
        else users[x]?.takeIf { !it.deleted } ?: users.values.firstOrNull { !it.deleted && it.uid.equals(x, true) }
            ?: throw Fail(404, "用户不存在")

    private fun work(id: String, me: U?) = works[id]?.takeIf { canSee(it, me) } ?: throw Fail(404, "作品不存在")
    private fun page(l: List<W>, q: Map<String, String>, def: Int): List<W> {
        val lim = (q["limit"]?.toIntOrNull() ?: def).coerceIn(1, 100)
        return l.drop((q["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0) * lim).take(lim)
    }
    private fun newest() = works.values.reversed()
    private fun score(w: W) = w.likes.size + w.favs.size + w.reposts.size + comments.values.count { it.work == w.id }
    private fun tagId(name: String) = tags.entries.firstOrNull { it.value == name }?.key ?: nid("t").also { tags[it] = name }
    private fun checkUid(uid: String, self: U?) {
        if (!Regex("[A-Za-z0-9_]{3,20}").matches(uid)) bad("UID 需为 3–20 位字母、数字或下划线")
        if (users.values.any { it !== self && !it.deleted && it.uid.equals(uid, true) }) throw Fail(409, "UID 已被占用")
    }
    private fun checkEmail(email: String, self: U?) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) bad("邮箱格式不正确")
        if (users.values.any { it !== self && !it.deleted && it.email.equals(email, true) }) throw Fail(409, "邮箱已被注册")
    }
    private fun checkPass(p: String) { if (p.length < 6) bad("密码至少 6 位") }
    private fun session(u: U): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = u.id
        return obj("token" to token, "user" to userJ(u))
    }

    // ---- routes ----
    private fun route(r: Req): Any {
        val me = r.me
        val b = r.body
        return when {
            r.on("GET", "version") -> version.let { obj("versionCode" to it.versionCode, "versionName" to it.versionName, "url" to it.url) }
            r.on("GET", "stats") -> obj(
                "works" to works.values.count { listed(it) }, "users" to users.values.count { !it.deleted },
                "verified" to users.values.count { !it.deleted && isVerified(it) },
            )
            r.on("GET", "announcements") -> obj("body" to (anns.values.lastOrNull()?.body ?: ""), "list" to annList())
            r.on("POST", "announcements") || r.on("POST", "admin/announcements") -> {
                r.owner()
                val text = b.t("body").ifEmpty { bad("公告不能为空") }
                val an = Ann(nid("an"), text, now()).also { anns[it.id] = it }
                obj("announcement" to obj("id" to an.id, "body" to an.body, "createdAt" to an.at))
            }
            r.on("GET", "admin/announcements") -> { r.owner(); obj("list" to annList()) }
            r.on("DELETE", "admin/announcements/*") -> {
                r.owner(); anns.remove(r.a[0]) ?: throw Fail(404, "公告不存在"); ok()
            }

            // auth
            r.on("POST", "auth/register") -> register(b)
            r.on("POST", "auth/login") -> login(b)
            r.on("POST", "auth/logout") -> { r.token?.let { sessions.remove(it) }; ok() }
            r.on("GET", "auth/status") -> obj("hasPassword" to (r.user().pass != null))
            r.on("POST", "auth/upgrade") -> {
                val u = r.user()
                if (u.pass != null) bad("账号已经设置过密码")
                val email = b.t("email"); val pass = b.optString("password")
                checkEmail(email, u); checkPass(pass)
                u.email = email; u.pass = hash(pass)
                obj("user" to userJ(u), "hasPassword" to true)
            }
            r.on("GET", "me") -> r.user().let { u -> userJ(u).put("user", userJ(u)).put("hasPassword", u.pass != null) }
            r.on("PATCH", "me") -> patchMe(r.user(), b)
            r.on("GET", "me/favorites") -> r.user().let { u -> list(newest().filter { u.id in it.favs && canSee(it, u) }, u) }

            // users
            r.on("GET", "users/*") -> findUser(r.a[0], me).let { u ->
                obj("user" to userJ(u), "isFollowing" to (me != null && follows(me.id, u.id)), "followsMe" to (me != null && follows(u.id, me.id)))
            }
            r.on("GET", "users/*/works") -> findUser(r.a[0], me).let { u ->
                list(page(newest().filter { it.author == u.id && it.status != "removed" && canSee(it, me) }, r.q, 30), me)
            }
            r.on("POST", "users/*/follow") -> {
                val u = r.user(); val t = findUser(r.a[0], me)
                if (t === u) bad("不能关注自己")
                if (follows.add(u.id to t.id)) notify(t.id, u, "follow", "关注了你")
                obj("isFollowing" to true)
            }
            r.on("DELETE", "users/*/follow") -> { follows.remove(r.user().id to findUser(r.a[0], me).id); obj("isFollowing" to false) }
            r.on("POST", "users/*/ban") || r.on("POST", "admin/users/*/ban") -> {
                r.owner(); val u = findUser(r.a[0], me)
                if (u.role == "owner") bad("不能封禁画廊主")
                u.banned = b.optBoolean("banned", true)
                if (u.banned) sessions.values.removeAll { it == u.id }
                obj("user" to userJ(u))
            }
            r.on("POST", "users/*/verify") || r.on("POST", "admin/users/*/role") -> {
                r.owner(); val u = findUser(r.a[0], me)
                val v = if (b.has("verified")) b.optBoolean("verified") else when (b.t("role")) {
                    "verified" -> true; "user" -> false; else -> bad("角色不正确")
                }
                u.verified = v
                if (u.role != "owner") u.role = if (v) "verified" else "user"
                obj("user" to userJ(u))
            }
            r.on("POST", "admin/users/*/delete") -> {
                r.owner(); val u = findUser(r.a[0], me)
                if (u.role == "owner") bad("不能删除画廊主")
                u.deleted = true
                sessions.values.removeAll { it == u.id }
                follows.removeAll { it.first == u.id || it.second == u.id }
                works.values.filter { it.author == u.id }.forEach { it.status = "removed" }
                ok()
            }
            r.on("GET", "admin/users") -> {
                r.owner(); val q = r.q["q"]?.trim().orEmpty()
                obj("list" to arr(users.values.reversed().filter {
                    !it.deleted && (q.isEmpty() || it.uid.contains(q, true) || it.name.contains(q, true))
                }.take(100).map { userJ(it) }))
            }
            r.on("GET", "admin/stats") -> {
                r.owner()
                obj("users" to users.values.count { !it.deleted }, "works" to works.values.count { it.status != "removed" },
                    "comments" to comments.size, "reports" to reports.values.count { it.status == "pending" },
                    "verifications" to vers.values.count { it.status == "pending" })
            }
            r.on("GET", "admin/reports") -> {
                r.owner()
                obj("list" to arr(reports.values.reversed().filter { it.status == "pending" }.map {
                    obj("id" to it.id, "workId" to it.work, "workTitle" to (works[it.work]?.title ?: ""), "reason" to it.reason,
                        "reporter" to users[it.reporter]?.let { u -> userJ(u) }, "targetType" to "work", "targetId" to it.work,
                        "status" to it.status, "createdAt" to it.at)
                }))
            }
            r.on("POST", "admin/reports/*") -> reportAction(r.owner(), r.a[0], b)

            // works
            r.on("GET", "works") -> {
                val l = newest().filter { listed(it) }
                list(page(when (r.q["tab"]) {
                    "hot" -> l.sortedByDescending { score(it) }
                    "following" -> if (me == null) emptyList() else l.filter { follows(me.id, it.author) }
                    "warning" -> l.filter { it.warning }
                    else -> l
                }, r.q, 20), me)
            }
            r.on("POST", "works") -> obj("work" to workJ(saveWork(r.user(), b, null), me))
            r.on("GET", "works/*") -> {
                val w = work(r.a[0], me)
                w.views++
                obj("work" to workJ(w, me), "comments" to arr(comments.values.filter { it.work == w.id }.map { commentJ(it, me) }))
            }
            r.on("GET", "works/*/comments") -> work(r.a[0], me).let { w ->
                obj("list" to arr(comments.values.filter { it.work == w.id }.map { commentJ(it, me) }))
            }
            r.on("PATCH", "works/*") -> {
                val u = r.user(); val w = work(r.a[0], u)
                if (!mayEdit(w, u)) throw Fail(403, "只能编辑自己的作品")
                obj("work" to workJ(saveWork(u, b, w), u))
            }
            r.on("DELETE", "works/*") -> {
                val u = r.user(); val w = work(r.a[0], u)
                if (!mayEdit(w, u)) throw Fail(403, "只能删除自己的作品")
                works.remove(w.id); comments.values.removeAll { it.work == w.id }
                w.poll?.let { polls.remove(it.id) }; w.relay?.let { relays.remove(it.id) }
                reports.values.filter { it.work == w.id && it.status == "pending" }.forEach { it.status = "resolved" }
                ok()
            }
            r.on("POST", "works/*/like") -> {
                val u = r.user(); val w = work(r.a[0], u)
                if (!w.likes.remove(u.id)) { w.likes += u.id; notify(w.author, u, "like", "赞了你的作品《${w.title}》", w.id) }
                obj("liked" to (u.id in w.likes), "likes" to w.likes.size)
            }
            r.on("POST", "works/*/favorite") -> {
                val u = r.user(); val w = work(r.a[0], u)
                if (!w.favs.remove(u.id)) w.favs += u.id
                obj("faved" to (u.id in w.favs), "favorites" to w.favs.size)
            }
            r.on("POST", "works/*/repost") -> {
                val u = r.user(); val w = work(r.a[0], u)
                if (w.reposts.add(u.id)) notify(w.author, u, "repost", "转发了你的作品《${w.title}》", w.id)
                obj("reposted" to true, "reposts" to w.reposts.size)
            }
            r.on("POST", "works/*/report") -> {
                val u = r.user(); val w = work(r.a[0], u)
                val reason = b.t("reason").ifEmpty { bad("举报理由不能为空") }
                val rp = Report(nid("rp"), w.id, u.id, reason, now()).also { reports[it.id] = it }
                obj("id" to rp.id, "status" to rp.status)
            }
            r.on("POST", "works/*/comments") -> {
                val u = r.user(); val w = work(r.a[0], u)
                val text = b.t("body").ifEmpty { bad("评论不能为空") }
                val parent = b.t("parentId").ifEmpty { null }?.let { p -> comments[p]?.takeIf { it.work == w.id } ?: bad("回复的评论不存在") }
                val c = Cm(nid("cm"), w.id, u.id, text, parent?.id, now()).also { comments[it.id] = it }
                notify(w.author, u, "comment", "评论了你的作品《${w.title}》：$text", w.id)
                if (parent != null && parent.author != w.author) notify(parent.author, u, "comment", "回复了你的评论：$text", w.id)
                obj("comment" to commentJ(c, u))
            }
            r.on("DELETE", "comments/*") -> {
                val u = r.user(); val c = comments[r.a[0]] ?: throw Fail(404, "评论不存在")
                if (u.id != c.author && u.id != works[c.work]?.author && u.role != "owner") throw Fail(403, "无权删除这条评论")
                comments.values.removeAll { it.id == c.id || it.parent == c.id }
                ok()
            }
            r.on("POST", "polls/*/vote") -> {
                val u = r.user()
                val p = polls[r.a[0]]?.takeIf { works[it.work]?.let { w -> canSee(w, u) } == true } ?: throw Fail(404, "投票不存在")
                if (p.status == "closed") bad("投票已结束")
                if (p.options.any { u.id in it.votes }) bad("你已经投过票了")
                (p.options.firstOrNull { it.id == b.t("optionId") } ?: bad("选项不存在")).votes += u.id
                obj("poll" to pollJ(p, u))
            }
            r.on("POST", "polls/*/close") -> {
                val u = r.user(); val p = polls[r.a[0]] ?: throw Fail(404, "投票不存在")
                if (!mayEdit(works[p.work] ?: throw Fail(404, "作品不存在"), u)) throw Fail(403, "只有作者可以结束投票")
                if (p.status != "closed") {
                    p.status = "closed"
                    p.result = p.options.maxByOrNull { it.votes.size }?.takeIf { it.votes.isNotEmpty() }?.label ?: ""
                }
                obj("poll" to pollJ(p, u))
            }
            r.on("POST", "relays/*/join") -> {
                val u = r.user()
                val rl = relays[r.a[0]]?.takeIf { works[it.work]?.let { w -> canSee(w, u) } == true } ?: throw Fail(404, "接龙不存在")
                if (rl.status == "closed") bad("接龙已结束")
                rl.entries += obj("id" to nid("re"), "name" to u.name, "uid" to u.uid, "note" to b.t("note"), "idx" to rl.entries.size + 1)
                ok()
            }

            // discovery
            r.on("GET", "tags") -> obj("list" to arr(tags.keys.map { tagJ(it) }.sortedByDescending { it.optInt("count") }))
            r.on("GET", "affiliations") -> obj("list" to arr(affs.values.map { affJ(it) }))
            r.on("POST", "affiliations") -> {
                val u = r.user()
                if (!isVerified(u)) throw Fail(403, "认证画师才能创建归属")
                val name = b.t("name").ifEmpty { bad("归属名称不能为空") }
                if (affs.values.any { it.name.equals(name, true) }) throw Fail(409, "归属已存在")
                obj("affiliation" to affJ(Aff(nid("af"), name, b.t("intro"), now()).also { affs[it.id] = it }))
            }
            r.on("GET", "affiliations/*") -> {
                val a = affs[r.a[0]] ?: throw Fail(404, "归属不存在")
                obj("affiliation" to affJ(a), "list" to arr(newest().filter { listed(it) && it.aff == a.id }.map { workJ(it, me) }))
            }
            r.on("GET", "search") -> {
                val q = r.q["q"]?.trim().orEmpty()
                fun hit(s: String?) = q.isNotEmpty() && s != null && s.contains(q, true)
                obj("users" to arr(users.values.filter { !it.deleted && (hit(it.uid) || hit(it.name)) }.take(50).map { userJ(it) }),
                    "tags" to arr(tags.keys.filter { hit(tags[it]) }.map { tagJ(it) }),
                    "affiliations" to arr(affs.values.filter { hit(it.name) }.map { obj("id" to it.id, "name" to it.name, "intro" to it.intro) }),
                    "list" to arr(newest().filter { listed(it) && (hit(it.title) || hit(it.body) || it.tags.any { t -> hit(tags[t]) }) }
                        .take(50).map { workJ(it, me) }))
            }

            // messages & notifications
            r.on("GET", "notifications") -> {
                val u = r.user(); val mine = notes.filter { it.to == u.id }
                obj("unread" to mine.count { !it.read }, "list" to arr(mine.reversed().take(200).map { noteJ(it) }))
            }
            r.on("POST", "notifications/read") -> { val u = r.user(); notes.filter { it.to == u.id }.forEach { it.read = true }; ok() }
            r.on("GET", "conversations") -> {
                val u = r.user()
                val byPeer = msgs.filter { it.from == u.id || it.to == u.id }.groupBy { if (it.from == u.id) it.to else it.from }
                val rows = byPeer.entries.filter { users[it.key]?.deleted == false }.sortedByDescending { msgs.indexOf(it.value.last()) }
                obj("list" to arr(rows.map { (peer, l) ->
                    val last = l.last(); val text = if (last.kind == "image") "[图片]" else last.body
                    obj("id" to "cv-" + listOf(u.id, peer).sorted().joinToString("-"), "peer" to userJ(users.getValue(peer)),
                        "lastBody" to text, "latest" to text, "latestKind" to last.kind,
                        "unread" to l.count { it.to == u.id && !it.read }, "lastAt" to last.at, "updatedAt" to last.at)
                }))
            }
            r.on("GET", "messages") -> {
                val u = r.user(); val p = findUser(r.q["with"].orEmpty().ifEmpty { bad("缺少会话对象") }, u)
                val l = msgs.filter { it.from == u.id && it.to == p.id || it.from == p.id && it.to == u.id }
                l.filter { it.to == u.id }.forEach { it.read = true }
                obj("list" to arr(l.map { msgJ(it, u) }), "peer" to userJ(p), "mutual" to (follows(u.id, p.id) && follows(p.id, u.id)))
            }
            r.on("POST", "messages") -> {
                val u = r.user(); val p = findUser(b.t("to").ifEmpty { bad("缺少收信人") }, u)
                if (p === u) bad("不能给自己发消息")
                val kind = b.t("kind").ifEmpty { "text" }
                val m = when (kind) {
                    "text" -> Msg(nid("m"), u.id, p.id, kind, b.t("body").ifEmpty { bad("消息不能为空") }, null, now())
                    "image" -> {
                        if (!(follows(u.id, p.id) && follows(p.id, u.id))) throw Fail(403, "发送图片需要互相关注")
                        val img = b.t("imageId").takeIf { it in images } ?: bad("图片不存在")
                        Msg(nid("m"), u.id, p.id, kind, "", img, now())
                    }
                    else -> bad("消息类型不正确")
                }
                msgs += m
                notify(p.id, u, "message", if (kind == "image") "[图片]" else m.body)
                obj("message" to msgJ(m, u))
            }

            // verification
            r.on("POST", "verifications") -> {
                val u = r.user()
                if (isVerified(u)) bad("你已经是认证画师了")
                val st = b.t("statement"); val imgs = b.strs("images")
                if (st.length < 10) bad("申请说明至少 10 个字")
                if (imgs.isEmpty()) bad("请至少上传一张作品图")
                if (imgs.any { it !in images }) bad("图片不存在")
                val mine = vers.values.filter { it.user == u.id }
                if (mine.any { it.status == "pending" }) bad("已有待审核的申请")
                val week = 7L * 24 * 3600 * 1000
                if (mine.any { it.status == "rejected" && now() - it.reviewedAt < week }) bad("驳回后需等待一周才能重新申请")
                val v = Ver(nid("v"), u.id, st, imgs, now()).also { vers[it.id] = it }
                obj("id" to v.id, "status" to v.status)
            }
            r.on("GET", "verifications/mine") -> r.user().let { u ->
                obj("list" to arr(vers.values.reversed().filter { it.user == u.id }.map {
                    obj("id" to it.id, "status" to it.status, "comment" to it.comment, "reason" to it.comment, "createdAt" to it.at)
                }))
            }
            r.on("GET", "verifications") -> {
                r.owner()
                obj("list" to arr(vers.values.filter { it.status == "pending" && users[it.user]?.deleted == false }.map {
                    obj("id" to it.id, "user" to userJ(users.getValue(it.user)), "userId" to it.user, "statement" to it.statement,
                        "images" to arr(it.images), "createdAt" to it.at)
                }))
            }
            r.on("POST", "verifications/*/review") -> {
                val o = r.owner(); val v = vers[r.a[0]] ?: throw Fail(404, "申请不存在")
                if (v.status != "pending") bad("该申请已处理")
                val u = users.getValue(v.user)
                v.reviewedAt = now()
                if (b.optBoolean("approve")) {
                    v.status = "approved"; u.verified = true
                    if (u.role != "owner") u.role = "verified"
                    notify(u.id, o, "verify", "你的画师认证已通过")
                } else {
                    v.status = "rejected"; v.comment = b.t("reason").ifEmpty { b.t("comment") }
                    notify(u.id, o, "verify", "你的画师认证未通过" + if (v.comment.isEmpty()) "" else "：${v.comment}")
                }
                obj("id" to v.id, "status" to v.status)
            }

            // images
            r.on("POST", "images") -> {
                r.user()
                val data = listOf("data", "base64", "image").map { b.t(it) }.firstOrNull { it.isNotEmpty() } ?: bad("图片数据为空")
                val bytes = try { Base64.getMimeDecoder().decode(data.substringAfter("base64,")) } catch (e: Exception) { bad("图片数据无效") }
                if (bytes.isEmpty()) bad("图片数据无效")
                val mime = b.t("mime").ifEmpty { b.t("contentType") }.ifEmpty { "image/jpeg" }
                val id = nid("img").also { images[it] = Img(mime, bytes) }
                obj("id" to id, "url" to "$base/images/$id")
            }
            r.on("GET", "images/*") -> images[r.a[0]] ?: throw Fail(404, "图片不存在")
            else -> throw Fail(404, "接口不存在")
        }
    }

    private fun msgJ(m: Msg, me: U) = obj(
        "id" to m.id, "kind" to m.kind, "body" to m.body, "imageId" to m.image, "mine" to (m.from == me.id), "createdAt" to m.at,
    )

    private fun register(b: JSONObject): JSONObject {
        val mode = b.t("mode"); val uid = b.t("uid"); val pass = b.optString("password")
        if (mode !in setOf("email", "normal", "guest")) bad("注册方式不正确")
        checkUid(uid, null)
        val u = U(nid("u"), uid, b.t("name").ifEmpty { uid }, now())
        when (mode) {
            "guest" -> {
                val dev = b.t("deviceId").ifEmpty { bad("缺少设备标识") }
                if (users.values.any { !it.deleted && it.deviceId == dev }) throw Fail(409, "这台设备已有游客账号，请直接游客登录")
                u.deviceId = dev
            }
            else -> {
                if (mode == "email") b.t("email").let { checkEmail(it, null); u.email = it }
                checkPass(pass); u.pass = hash(pass)
            }
        }
        if (users.isEmpty()) u.role = "owner"
        users[u.id] = u
        return session(u)
    }

    private fun login(b: JSONObject): JSONObject {
        val account = listOf("account", "email", "uid").map { b.t(it) }.firstOrNull { it.isNotEmpty() }
        val dev = b.t("deviceId")
        val u = if (account == null && dev.isNotEmpty()) {
            users.values.firstOrNull { !it.deleted && it.deviceId == dev }
                ?: throw Fail(404, "这台设备还没有游客账号")
        } else {
            if (account == null) bad("请输入账号")
            users.values.firstOrNull {
                !it.deleted && (if (account.contains("@")) it.email.equals(account, true) else it.uid.equals(account, true))
            }?.takeIf { it.pass == hash(b.optString("password")) } ?: bad("账号或密码错误")
        }
        if (u.banned) throw Fail(403, "账号已被封禁")
        return session(u)
    }

    private fun patchMe(u: U, b: JSONObject): JSONObject {
        val uid = if (b.has("uid")) b.t("uid") else u.uid
        val name = if (b.has("name")) b.t("name").ifEmpty { bad("昵称不能为空") } else u.name
        if (uid != u.uid) checkUid(uid, u)
        listOf("avatar", "banner").forEach { k -> if (b.has(k)) b.t(k).takeIf { it.isNotEmpty() && it !in images }?.let { bad("图片不存在") } }
        u.uid = uid; u.name = name
        if (b.has("bio")) u.bio = b.t("bio")
        if (b.has("gender")) u.gender = b.t("gender")
        if (b.has("commission")) u.commission = b.t("commission")
        if (b.has("avatar")) u.avatar = b.t("avatar").ifEmpty { null }
        if (b.has("banner")) u.banner = b.t("banner").ifEmpty { null }
        return obj("user" to userJ(u))
    }

    private fun saveWork(u: U, b: JSONObject, old: W?): W {
        val title = if (b.has("title")) b.t("title") else old?.title.orEmpty()
        val body = if (b.has("body") || b.has("content")) b.t("body").ifEmpty { b.t("content") } else old?.body.orEmpty()
        val imgs = if (b.has("images")) b.strs("images") else old?.images.orEmpty()
        if (imgs.any { it !in images }) bad("图片不存在")
        if (title.isEmpty() && imgs.isEmpty()) bad("标题不能为空")
        val tagNames = if (b.has("tags")) b.strs("tags").distinct() else null
        if ((tagNames?.size ?: 0) > 10) bad("标签最多 10 个")
        val aff = if (b.has("affiliationId")) b.t("affiliationId").ifEmpty { null }?.also { if (it !in affs) bad("归属不存在") } else old?.aff
        val pj = b.optJSONObject("poll")?.takeIf { old?.poll == null }
        val rj = b.optJSONObject("relay")?.takeIf { old?.relay == null }
        if ((pj != null || rj != null) && !isVerified(u)) throw Fail(403, "认证画师才能发起投票和接龙")
        val question = pj?.t("question")?.ifEmpty { bad("投票问题不能为空") }
        val options = pj?.strs("options")?.also { if (it.size < 2) bad("投票至少需要两个选项") }
        val relayTitle = rj?.t("title")?.ifEmpty { bad("接龙标题不能为空") }
        val w = old ?: W(nid("w"), u.id, now())
        w.kind = b.t("kind").ifEmpty { w.kind }; w.title = title; w.body = body; w.images = imgs; w.aff = aff
        tagNames?.let { w.tags = it.map { n -> tagId(n) } }
        if (b.has("private")) w.private = b.optBoolean("private")
        if (b.has("warning")) w.warning = b.optBoolean("warning")
        if (b.has("warningTags")) w.warningTags = b.strs("warningTags").distinct()
        if (question != null && options != null)
            w.poll = Poll(nid("pl"), w.id, question, options.map { Opt(nid("op"), it) }).also { polls[it.id] = it }
        if (relayTitle != null) w.relay = Relay(nid("rl"), w.id, relayTitle).also { relays[it.id] = it }
        works[w.id] = w
        return w
    }

    private fun reportAction(o: U, id: String, b: JSONObject): JSONObject {
        val rp = reports[id] ?: throw Fail(404, "举报不存在")
        if (rp.status != "pending") bad("该举报已处理")
        val act = b.t("action").lowercase(); val st = b.t("status").lowercase()
        when {
            b.optBoolean("removeWork") || act in setOf("delete", "takedown", "remove", "resolve") || st == "resolved" -> {
                reports.values.filter { it.work == rp.work && it.status == "pending" }.forEach { it.status = "resolved" }
                works[rp.work]?.let { w ->
                    w.status = "removed"
                    notify(w.author, o, "report", "你的作品《${w.title}》因违反画廊规则已被下架（警告）", w.id)
                }
            }
            act in setOf("reject", "dismiss") || st == "dismissed" -> rp.status = "dismissed"
            else -> bad("操作不正确")
        }
        return obj("id" to rp.id, "status" to rp.status)
    }
}
