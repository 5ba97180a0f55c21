/*
 * Holds one report about a work, with optional work ID and reporter.
 */
package org.lanbetec.android.core

data class ReportItem(
    val id: String,
    val workId: String?,
    val workTitle: String,
    val reason: String,
    val reporter: User?,
)
