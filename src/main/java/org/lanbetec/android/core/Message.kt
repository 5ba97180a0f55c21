package org.lanbetec.android.core

/** 私信消息。 */
data class Message(
    val id: String,
    val kind: String,
    val body: String,
    val imageId: String?,
    val mine: Boolean,
    val createdAt: Long,
)
