/*
 * Fetches the affiliation list and the tag-suggestion list, turns each JSON entry into an
 * Affiliation or a Tag, and then publishes both lists on the main thread. Both states are assigned
 * together at the end, so the UI never sees one list updated without the other.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Tag
import org.lanbetec.android.core.i
import org.lanbetec.android.core.s

suspend fun loadAffiliationsAndTags(
    affiliationsState: MutableState<List<Affiliation>>,
    suggestionsState: MutableState<List<Tag>>,
) {
    val aj = Api.get("/affiliations")
    val items = mutableListOf<Affiliation>()
    val alist = aj.optJSONArray("list")
    // If "list" is absent or not an array, the result stays empty; array elements that are not
    // JSON objects are skipped.
    if (alist != null) for (k in 0 until alist.length()) {
        alist.optJSONObject(k)?.let {
            items.add(
                Affiliation(
                    s(it, "id"),
                    s(it, "name"),
                    s(it, "intro"),
                    null,
                    i(it, "works"),
                )
            )
        }
    }
    val tj = Api.get("/tags")
    val ts = mutableListOf<Tag>()
    val tarr = tj.optJSONArray("list")
    // The same skipping rules apply as for affiliations.
    if (tarr != null) for (k in 0 until tarr.length()) {
        tarr.optJSONObject(k)?.let { ts.add(Tag(s(it, "id"), s(it, "name"), i(it, "count"))) }
    }
    withContext(Dispatchers.Main) {
        affiliationsState.value = items
        suggestionsState.value = ts
    }
}
