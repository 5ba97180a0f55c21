/*
 * Shows an affiliation inside a column: its name in bold, then its intro in the muted color,
 * clipped to two small label lines.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.lanbetec.android.core.Affiliation

class AffiliationDetails(
    private val affiliation: Affiliation,
    private val colors: OgColors
) {
    @Composable
    fun ColumnScope.Content() {
        OgText(affiliation.name, fontWeight = FontWeight.Bold)
        // A blank intro adds no row, so the column holds only the name.
        if (affiliation.intro.isNotBlank()) OgText(affiliation.intro, color = colors.muted, maxLines = 2, style = MaterialTheme.typography.labelSmall)
    }
}
