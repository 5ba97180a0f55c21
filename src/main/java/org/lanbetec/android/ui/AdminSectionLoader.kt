/*
 * Turns the admin screen's selected section name into a single server request, parses the JSON
 * list it returns into row objects, and replaces the matching Compose state. Parsing runs on the
 * caller's dispatcher, and only the final assignment switches to the main thread, so each state
 * gets a whole new list rather than item-by-item edits. A section name that matches no branch
 * sends no request and changes nothing.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.ReportItem
import org.lanbetec.android.core.User
import org.lanbetec.android.core.i
import org.lanbetec.android.core.nullableStr
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.s

// One pending verification request as the 认证 list shows it; images are image ids.
data class VerifyRow(val id: String, val uid: String, val name: String, val statement: String, val images: List<String>)

// Fetches the data for the selected admin section and publishes it to the UI state on the main thread.
internal suspend fun loadAdminSection(
    section: MutableState<String>,
    stats: MutableState<List<Pair<String, Int>>>,
    verifies: MutableState<List<VerifyRow>>,
    reports: MutableState<List<ReportItem>>,
    userQuery: MutableState<String>,
    users: MutableState<List<User>>,
    anns: MutableState<List<Pair<String, String>>>
) {
    when (section.value) {
        "概览" -> {
            val j = Api.get("/admin/stats")
            withContext(Dispatchers.Main) {
                // Pairs keep the order written here, so consumers see the counts in this fixed
                // order.
                stats.value = listOf(
                    "用户" to j.i("users"),
                    "作品" to j.i("works"),
                    "评论" to j.i("comments"),
                    "待处理举报" to j.i("reports"),
                    "待审核认证" to j.i("verifications")
                )
            }
        }
        "认证" -> {
            val j = Api.get("/verifications")
            // A missing or non-array list gives an empty result instead of an error, so an
            // unexpected payload clears the view.
            val arr = j.optJSONArray("list")
            val out = mutableListOf<VerifyRow>()
            if (arr != null) for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, so the output can be shorter than
                // the array.
                val o = arr.optJSONObject(i) ?: continue
                val applicant = parseUser(o.o("user"))
                val imgs = mutableListOf<String>()
                // Each array slot yields one string, so image order and count follow the server's
                // array.
                val ia = o.optJSONArray("images"); if (ia != null) for (k in 0 until ia.length()) imgs += ia.optString(k)
                // If the applicant cannot be parsed, uid and name fall back to empty strings and
                // the row is still kept.
                out += VerifyRow(o.s("id"), applicant?.uid ?: "", applicant?.name ?: "", o.s("statement"), imgs)
            }
            withContext(Dispatchers.Main) { verifies.value = out }
        }
        "举报" -> {
            val j = Api.get("/admin/reports")
            val arr = j.optJSONArray("list")
            val out = mutableListOf<ReportItem>()
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The work id and the parsed reporter may be null, unlike the other fields.
                out += ReportItem(o.s("id"), o.nullableStr("workId"), o.s("workTitle"), o.s("reason"), parseUser(o.o("reporter")))
            }
            withContext(Dispatchers.Main) { reports.value = out }
        }
        "用户" -> {
            // A blank query, including whitespace only, sends no q parameter; any other query is
            // sent untrimmed.
            val j = Api.get("/admin/users", if (userQuery.value.isBlank()) emptyMap() else mapOf("q" to userQuery.value))
            val arr = j.optJSONArray("list")
            val out = mutableListOf<User>()
            // Non-object entries and users that parseUser returns as null are both dropped.
            if (arr != null) for (i in 0 until arr.length()) { arr.optJSONObject(i)?.let { parseUser(it) }?.let { out += it } }
            withContext(Dispatchers.Main) { users.value = out }
        }
        "公告" -> {
            val j = Api.get("/admin/announcements")
            val arr = j.optJSONArray("list")
            val out = mutableListOf<Pair<String, String>>()
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out += o.s("id") to o.s("body")
            }
            withContext(Dispatchers.Main) { anns.value = out }
        }
    }
}
