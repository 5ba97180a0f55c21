/*
 * Turns org.json objects from the server into User, Work and WorkDetail models. The short readers
 * fall back to "", 0, false or an empty array, so a missing field never throws. Many fields accept
 * two key spellings and use the second when the first is blank or zero. For example, favs reads
 * "favorites" and then "favs", and a missing cover falls back to the first attachment id. Authors
 * come from a nested object or from flat author-prefixed fields. parseWorkList picks one array and
 * maps each object element through parseWork.
 */
package org.lanbetec.android.core

import org.json.JSONArray
import org.json.JSONObject

const val API_BASE = "https://app.example/api"
const val VERSION_CODE = 5
const val VERSION_NAME = "alpha-5"

/**
 * Each reader calls the opt* variant with an explicit default, so a missing or wrongly typed key
 * gives a default value rather than an exception.
 */
fun JSONObject.s(k: String): String = optString(k, "")
fun JSONObject.i(k: String): Int = optInt(k, 0)
fun JSONObject.l(k: String): Long = optLong(k, 0L)
fun JSONObject.b(k: String): Boolean = optBoolean(k, false)
fun JSONObject.o(k: String): JSONObject? = optJSONObject(k)
/**
 * A missing key returns a new empty array, so callers can call length() and iterate without null
 * checks.
 */
fun JSONObject.a(k: String): JSONArray = optJSONArray(k) ?: JSONArray()

// 同样的读取,写成 s(j, "k") 的形式
@JvmName("sOf") fun s(j: JSONObject, k: String) = j.s(k)
@JvmName("iOf") fun i(j: JSONObject, k: String) = j.i(k)
@JvmName("bOf") fun b(j: JSONObject, k: String) = j.b(k)
@JvmName("oOf") fun o(j: JSONObject, k: String) = j.o(k)
fun jsonBoolean(j: JSONObject, k: String) = j.b(k)

/** null / "" 的可选字符串（头像、封面等可空字段） */
fun JSONObject.nullableStr(k: String): String? =
    if (isNull(k)) null else optString(k, "").takeIf { it.isNotBlank() }

fun parseUser(j: JSONObject?): User? {
    if (j == null) return null
    // The id prefers "uuid" and uses "id" only when uuid is blank, so an object with neither still
    // yields a User with a blank id.
    val uuid = j.s("uuid").ifBlank { j.s("id") }
    // Avatar and banner turn blank or JSON null into Kotlin null. Works reads "posts" whenever
    // that key exists, even if its value is 0, and otherwise reads "works".
    return User(
        id = uuid,
        uid = j.s("uid"),
        name = j.s("name"),
        avatar = j.nullableStr("avatar"),
        banner = j.nullableStr("banner"),
        gender = j.s("gender"),
        bio = j.s("bio"),
        commission = j.s("commission"),
        role = j.s("role"),
        verified = j.b("verified"),
        banned = j.b("banned"),
        followers = j.i("followers"),
        following = j.i("following"),
        works = j.i(if (j.has("posts")) "posts" else "works"),
        createdAt = j.l("createdAt"),
    )
}

/**
 * Object elements contribute their "name" and other elements their string form, and blanks are
 * dropped, so ["a", {"name":""}, {"name":"b"}] gives ["a", "b"].
 */
private fun JSONArray.tagNameList(): List<String> = buildList {
    for (k in 0 until length()) {
        val o = optJSONObject(k)
        if (o != null) { val n = o.optString("name"); if (n.isNotBlank()) add(n) }
        else optString(k).takeIf { it.isNotBlank() }?.let { add(it) }
    }
}

/**
 * Skips non-object elements and returns the first non-blank "id", or null when no element has one.
 */
private fun JSONArray.firstImageId(): String? {
    for (k in 0 until length()) {
        val o = optJSONObject(k) ?: continue
        val id = o.optString("id")
        if (id.isNotBlank()) return id
    }
    return null
}

/** 作者：兼容带 author 对象与扁平 authorUUID/authorName 字段 */
private fun JSONObject.authorOf(): User? {
    // A nested "author" object wins and is parsed in full by parseUser.
    optJSONObject("author")?.let { return parseUser(it) }
    val uuid = optString("authorUUID")
    // Without a flat author UUID there is no author, even if authorName is set.
    if (uuid.isBlank()) return null
    // The flat form carries only id, uid, name, avatar and verified, so the other fields get fixed
    // defaults, with role "user".
    return User(
        id = uuid,
        uid = optString("authorUid"),
        name = optString("authorName"),
        avatar = optString("authorAvatar").takeIf { it.isNotBlank() },
        banner = null,
        gender = "",
        bio = "",
        commission = "",
        role = "user",
        verified = optBoolean("authorVerified"),
        banned = false,
        followers = 0,
        following = 0,
        works = 0,
        createdAt = 0L,
    )
}

@JvmName("parseUserOf") fun JSONObject?.parseUser(): User? = parseUser(this)

/** 作品行（列表） */
fun parseWork(j: JSONObject): Work = Work(
    id = j.s("id"),
    kind = j.s("kind").ifBlank { "art" },
    title = j.s("title"),
    body = j.s("content").ifBlank { j.s("body") },
    author = j.authorOf(),
    cover = j.nullableStr("cover") ?: j.a("attachments").firstImageId(),
    tags = j.a("tags").tagNameList(),
    affiliationName = j.nullableStr("affiliationName") ?: j.nullableStr("affiliation"),
    isPrivate = j.b("private") || j.b("isPrivate"),
    isWarning = j.b("warning") || j.b("isWarning"),
    warningTags = j.a("warningTags").tagNameList(),
    status = j.s("status"),
    likes = j.i("likes"),
    favs = j.i("favorites").let { if (it == 0) j.i("favs") else it },
    comments = j.i("commentsCount").let { if (it == 0) j.i("comments") else it },
    views = j.i("views"),
    reposts = j.i("reposts"),
    createdAt = j.l("createdAt"),
    liked = j.b("liked"),
    faved = j.b("faved"),
)

/** 作品行（详情）：images 是 id[] + 完整 author/affiliation/tags + 投票/接力 */
fun parseWorkDetail(j: JSONObject): WorkDetail = WorkDetail(
    id = j.s("id"),
    kind = j.s("kind").ifBlank { "art" },
    title = j.s("title"),
    body = j.s("content").ifBlank { j.s("body") },
    author = j.authorOf(),
    images = if (j.a("images").length() > 0) {
        (0 until j.a("images").length()).map { j.a("images").optString(it) }
    } else {
        // fallback
        j.a("attachments").run {
            (0 until length()).mapNotNull { optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
        }
    },
    tags = j.a("tags").run {
        // Detail tags keep an id with each name as a pair, unlike the name-only list in parseWork.
        buildList {
            for (k in 0 until length()) {
                val o = optJSONObject(k)
                // An object tag with no id uses its name as id, and a plain string s becomes (s,
                // s). For example {"name":"x"} gives ("x", "x"), and {"id":"7","name":"x"} gives
                // ("7", "x").
                if (o != null) { val n = o.s("name"); if (n.isNotBlank()) add(o.s("id").ifBlank{n} to n) }
                else { val s = optString(k); if (s.isNotBlank()) add(s to s) }
            }
        }
    },
    affiliation = j.nullableStr("affiliationName")?.let { j.s("affiliationId") to it }
        ?: j.o("affiliation")?.let { it.s("id") to it.s("name") },
    isPrivate = j.b("private") || j.b("isPrivate"),
    isWarning = j.b("warning") || j.b("isWarning"),
    warningTags = j.a("warningTags").tagNameList(),
    status = j.s("status"),
    likes = j.i("likes"),
    favs = j.i("favorites").let { if (it == 0) j.i("favs") else it },
    comments = j.i("commentsCount").let { if (it == 0) j.i("comments") else it },
    views = j.i("views"),
    reposts = j.i("reposts"),
    createdAt = j.l("createdAt"),
    liked = j.b("liked"),
    faved = j.b("faved"),
    reposted = j.b("reposted"),
    poll = j.o("poll")?.let { p ->
        Poll(
            id = p.s("id"),
            question = p.s("question"),
            status = p.s("status"),
            result = p.s("result"),
            options = buildList { p.a("options").apply { for (i in 0 until length()) optJSONObject(i)?.let { o -> add(PollOption(o.s("id"), o.s("label"), o.i("votes"))) } } },
            myVote = p.nullableStr("myVote"),
        )
    },
    relay = j.o("relay")?.let { r ->
        Relay(
            id = r.s("id"),
            title = r.s("title"),
            status = r.s("status"),
            entries = buildList { r.a("entries").apply { for (i in 0 until length()) optJSONObject(i)?.let { o -> add(RelayEntry(o.s("id"), o.s("name"), o.s("uid"), o.s("note"), o.i("idx"))) } } },
        )
    },
    canEdit = j.b("canEdit"),
)

/**
 * Uses "posts" whenever that key is present, even if it holds null, and otherwise uses "list".
 * Non-object entries are skipped.
 */
fun parseWorkList(j: JSONObject): List<Work> {
    val arr = j.a(if (j.has("posts")) "posts" else "list")
    return buildList {
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(parseWork(it)) }
    }
}
