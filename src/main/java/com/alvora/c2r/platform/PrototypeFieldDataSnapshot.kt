/*
 * Carries stored session and event counts plus the last upload's time, counts, receipt, message
 * and nullable error; defaults mean idle and empty.
 */
package com.alvora.c2r.platform

data class PrototypeFieldDataSnapshot(
    val storedSessionCount: Int = 0,
    val storedEventCount: Int = 0,
    val uploading: Boolean = false,
    val lastUploadAtEpochMillis: Long = 0L,
    val lastUploadedSessionCount: Int = 0,
    val lastUploadedEventCount: Int = 0,
    val lastReceiptId: String = "",
    val lastMessage: String = "",
    val lastError: String? = null,
)
