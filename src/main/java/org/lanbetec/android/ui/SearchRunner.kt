/*
 * Runs one search for the trimmed keyword and fills the caller's state holders with the users,
 * tags, affiliations and works returned. All four lists are built from the response first, and
 * only then are the five states replaced together in one block. Searched is set to true in that
 * same block, so it is true after a finished search even when every list comes back empty.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Tag
import org.lanbetec.android.core.User
import org.lanbetec.android.core.Work
import org.lanbetec.android.core.i
import org.lanbetec.android.core.s
import org.lanbetec.android.core.parseUser
import org.lanbetec.android.core.parseWorkList

class SearchRunner(
    private val kw: MutableState<String>,
    private val users: MutableState<List<User>>,
    private val tags: MutableState<List<Tag>>,
    private val affs: MutableState<List<Affiliation>>,
    private val works: MutableState<List<Work>>,
    private val searched: MutableState<Boolean>
) {
    suspend fun search() {
        val j = Api.get("/search", mapOf("q" to kw.value.trim()))
        val uList = mutableListOf<User>()
        // A missing array leaves its list empty, and non-object entries are skipped, as are users
        // for which the parser returns null.
        j.optJSONArray("users")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { uJ -> parseUser(uJ)?.let { uList.add(it) } } }
        val tList = mutableListOf<Tag>()
        j.optJSONArray("tags")?.let { a -> for (k in 0 until a.length()) a.optJSONObject(k)?.let { t -> tList.add(Tag(s(t, "id"), s(t, "name"), i(t, "count"))) } }
        val aList = mutableListOf<Affiliation>()
        // Affiliations from search carry only id, name and intro; the fourth field is null and the
        // fifth is zero.
        j.optJSONArray("affiliations")?.let { a -> for (k in 0 until a.length()) a.optJSONObject(k)?.let { af -> aList.add(Affiliation(s(af, "id"), s(af, "name"), s(af, "intro"), null, 0)) } }
        val wList = parseWorkList(j)
        // Publish the results to the UI state on the main thread
        withContext(Dispatchers.Main) { users.value = uList; tags.value = tList; affs.value = aList; works.value = wList; searched.value = true }
    }
}
