/*
 * Draws one verification entry inside a column: a header row with the display name, the uid handle
 * and approve and reject chips, then the statement text and a strip of image thumbnails. Approve
 * passes the coroutine scope, the row and the reload state to ApproveRowAction. Reject passes the
 * row with the shared rejectTarget and rejectReason states to RejectRowAction. Both handlers are
 * wrapped in remember, so recomposition reuses the same instance until a key changes.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.VerifyRowContent(
    row: VerifyRow,
    colors: OgColors,
    scope: CoroutineScope,
    reload: MutableState<Int>,
    rejectTarget: MutableState<VerifyRow?>,
    rejectReason: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank name falls back to the uid, and weight(1f) takes the spare width, which pushes
        // the handle and chips to the right edge.
        OgText(row.name.ifBlank{row.uid}, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        OgText("@${row.uid}", style = MaterialTheme.typography.labelSmall, color = colors.muted)
        Spacer(Modifier.width(8.dp))
        // Rebuilt only when scope or row changes, and otherwise reused across recompositions.
        OgChip("通过", onClick = remember(scope, row) { ApproveRowAction(scope, row, reload) })
        Spacer(Modifier.width(6.dp))
        OgChip("驳回", onClick = remember(row) { RejectRowAction(row, rejectTarget, rejectReason) })
    }
    Spacer(Modifier.height(6.dp))
    OgText(row.statement, style = MaterialTheme.typography.bodySmall)
    // Rows with no images skip both the spacer and the strip, so no empty gap is left.
    if (row.images.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Thumbnails of at most the first four images
            for (im in row.images.take(4))
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = {})) {
                    RemoteImage(im, Modifier.fillMaxSize(), maxDim = 400)
                }
        }
    }
}
