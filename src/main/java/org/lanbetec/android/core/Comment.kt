/*
 * Data holder for a comment; parentId and author may be null.
 */
package org.lanbetec.android.core

data class Comment(val id: String, val body: String, val parentId: String?, val author: User?, val createdAt: Long, val mine: Boolean)
