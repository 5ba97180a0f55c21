/*
 * Works as the parsers in Core.kt build them: a list row (Work) and the full detail with its poll
 * and relay (WorkDetail).
 */
package org.lanbetec.android.core

/**
 * List row as parseWork fills it. For example, kind is "art" when blank, and body comes from
 * "content" or else "body". Cover falls back to the first attachment id. favs and comments read an
 * alternate key only when the first one gives 0. author is null when neither a nested object nor
 * an authorUUID is present.
 */
data class Work(
    val id: String, val kind: String, val title: String, val body: String, val author: User?,
    val cover: String?, val tags: List<String>, val affiliationName: String?,
    val isPrivate: Boolean, val isWarning: Boolean, val warningTags: List<String>, val status: String,
    val likes: Int, val favs: Int, val comments: Int, val views: Int, val reposts: Int,
    val createdAt: Long, val liked: Boolean, val faved: Boolean,
)

/**
 * Detail row. images holds ids, taken from "images" or else from attachment ids. Each tag is an
 * (id, name) pair whose id falls back to the name. affiliation is an (id, name) pair. poll and
 * relay are null when their objects are absent.
 */
data class WorkDetail(
    val id: String, val kind: String, val title: String, val body: String, val author: User?,
    val images: List<String>, val tags: List<Pair<String, String>>, val affiliation: Pair<String, String>?,
    val isPrivate: Boolean, val isWarning: Boolean, val warningTags: List<String>, val status: String,
    val likes: Int, val favs: Int, val comments: Int, val views: Int, val reposts: Int,
    val createdAt: Long, val liked: Boolean, val faved: Boolean, val reposted: Boolean,
    val poll: Poll?, val relay: Relay?, val canEdit: Boolean,
)

/**
 * myVote is null when the key is missing, null or blank. options skips non-object entries.
 */
data class Poll(val id: String, val question: String, val status: String, val result: String, val options: List<PollOption>, val myVote: String?)
data class PollOption(val id: String, val label: String, val votes: Int)
data class Relay(val id: String, val title: String, val status: String, val entries: List<RelayEntry>)
/**
 * idx is read from "idx" and is 0 when that key is missing.
 */
data class RelayEntry(val id: String, val name: String, val uid: String, val note: String, val idx: Int)

/** 通知:actor 为触发者,workId 指向相关作品(可空)。 */
data class Notification(
    val id: String, val type: String, val body: String, val workId: String?,
    val read: Boolean, val createdAt: Long, val actor: User?,
)

/** 归属详情:名称、介绍、横幅与其下作品。 */
data class AffiliationDetail(val name: String, val intro: String, val banner: String?, val works: List<Work>)
