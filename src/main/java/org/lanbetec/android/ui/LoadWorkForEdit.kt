/*
 * Loads one work by id and copies its parsed fields into the editor's form state. It returns true
 * once the form has been filled.
 */
package org.lanbetec.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.o
import org.lanbetec.android.core.parseWorkDetail
import org.json.JSONObject

suspend fun loadWorkForEdit(
    editId: String,
    images: SnapshotStateList<String>,
    tags: SnapshotStateList<String>,
    warningTags: SnapshotStateList<String>,
    kindState: MutableState<String>,
    titleState: MutableState<String>,
    bodyTextState: MutableState<String>,
    affIdState: MutableState<String?>,
    privateWorkState: MutableState<Boolean>,
    warningState: MutableState<Boolean>,
): Boolean {
    // Fetch the work and fill the editor form with it on the main thread.
    val j = Api.get("/works/$editId")
    // If the response has no "work" object, an empty JSONObject is parsed instead.
    val d = parseWorkDetail(o(j, "work") ?: JSONObject())
    return withContext(Dispatchers.Main) {
        kindState.value = d.kind
        titleState.value = d.title
        bodyTextState.value = d.body
        // Each list is cleared before it is refilled, so entries from an earlier load never mix
        // with the new ones.
        images.clear(); images.addAll(d.images)
        // Only the second component of each tag pair is kept in the editable list.
        tags.clear(); tags.addAll(d.tags.map { it.second })
        // A work with no affiliation sets the id to null, which clears any earlier selection.
        affIdState.value = d.affiliation?.first
        privateWorkState.value = d.isPrivate
        warningState.value = d.isWarning
        warningTags.clear(); warningTags.addAll(d.warningTags)
        true
    }
}
