/*
 * Data holder for a conversation with its peer, unread count and last message.
 */
package org.lanbetec.android.core

data class Conversation(val id: String, val peer: User, val lastBody: String, val unread: Int, val lastAt: Long)
