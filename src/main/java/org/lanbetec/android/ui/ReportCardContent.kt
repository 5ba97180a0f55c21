/*
 * Renders one report card's body, showing the reported work, the reason and the reporter, then two
 * chips whose click actions share the coroutine scope and the reload counter.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.lanbetec.android.core.ReportItem

class ReportCardContent(
    private val report: ReportItem,
    private val colors: OgColors,
    private val scope: CoroutineScope,
    private val reload: MutableState<Int>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        // Falls back to the work id when the title is blank
        OgText("举报作品：${report.workTitle.ifBlank { report.workId.orEmpty() }}", maxLines = 2, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        OgText("理由：${report.reason}", style = MaterialTheme.typography.bodySmall, color = colors.muted)
        // A missing reporter shows as "?" instead of failing.
        OgText("来自 @${report.reporter?.uid ?: "?"}", style = MaterialTheme.typography.labelSmall, color = colors.muted)
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // remember keeps one action instance across recompositions and rebuilds it only when
            // scope or report changes; reload is passed in as the same state object.
            OgChip("下架作品", onClick = remember(scope, report) { TakeDownWorkAction(scope, report, reload) })
            OgChip("驳回举报", onClick = remember(scope, report) { RejectReportAction(scope, report, reload) })
        }
    }
}
