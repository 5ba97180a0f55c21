package org.lanbetec.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import org.lanbetec.android.core.Tag

/**
 * The click action of one tag-suggestion chip: adds the tag to the work under edit,
 * capped at 10 tags and skipping ones already present.
 */
internal class AddTagAction(
    private val tags: SnapshotStateList<String>,
    private val tag: Tag,
) : () -> Unit {
    override fun invoke() {
        // Names are compared exactly, so names that differ only in case are both added.
        if (!tags.contains(tag.name) && tags.size < 10) tags.add(tag.name)
    }
}
