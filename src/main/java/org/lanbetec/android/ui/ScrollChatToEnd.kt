/*
 * Animates to the last message, or to index 0 when the list is empty; runCatching returns any
 * failure as a Result instead of throwing it.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import org.lanbetec.android.core.Message

internal suspend fun scrollChatToEnd(listState: LazyListState, messages: MutableState<List<Message>>) = runCatching {
    listState.animateScrollToItem((messages.value.size - 1).coerceAtLeast(0))
}
