/*
 * Holds a tab's display label and its vector icon.
 */
package org.lanbetec.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class OgTab(val label: String, val icon: ImageVector)
