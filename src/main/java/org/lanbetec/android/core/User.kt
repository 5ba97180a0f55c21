/*
 * Immutable user profile. An "owner" role counts as verified even when `verified` is false, and
 * takes the owner badge ahead of the verified one; other unverified users get an empty badge.
 */
package org.lanbetec.android.core

data class User(
    val id: String,
    val uid: String,
    val name: String,
    val avatar: String?,
    val banner: String?,
    val gender: String,
    val bio: String,
    val commission: String,
    val role: String,
    val verified: Boolean,
    val banned: Boolean,
    val followers: Int,
    val following: Int,
    val works: Int,
    val createdAt: Long
) {
    val isOwner get() = role == "owner"
    val isVerified get() = verified || role == "owner"
    val badge get() = when {
        role == "owner" -> "画廊主"
        verified -> "认证画师"
        else -> ""
    }
}
