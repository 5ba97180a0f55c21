/*
 * Wraps a conversation as a no-argument callback that navigates to the chat route for the
 * conversation's peer id.
 */
package org.lanbetec.android.ui

import org.lanbetec.android.core.Conversation
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

internal class OpenChatAction(private val conv: Conversation) : () -> Unit {
    override fun invoke() {
        Store.navigate(Route.Chat(conv.peer.id))
    }
}
