/*
 * Renders one announcement's text beside a chip whose tap deletes that announcement on the server
 * through the given scope, then bumps the shared reload counter so listeners refetch; any failure
 * shows a toast instead.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store

@Composable
fun AnnouncementRow(body: String, scope: CoroutineScope, id: String, reload: MutableState<Int>) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Weight 1f gives the text all the width the chip leaves, so long bodies wrap.
            OgText(body, Modifier.weight(1f), MaterialTheme.typography.bodySmall)
            OgChip("删除") {
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { Api.delete("/admin/announcements/$id") }
                        // Reached only if the delete did not throw; a failure leaves the counter
                        // unchanged.
                        reload.value = reload.value + 1
                    } catch (e: Throwable) { Store.showToast(e.message ?: "失败") }
                }
            }
        }
}
