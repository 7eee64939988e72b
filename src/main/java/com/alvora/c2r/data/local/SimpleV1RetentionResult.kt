/*
 * Holds the row counts for one retention pass, with one count for each kind of stored data that
 * was expired or deleted.
 */
package com.alvora.c2r.data.local

data class SimpleV1RetentionResult(
    val expiredPendingWork: Int,
    val deletedTerminalWork: Int,
    val deletedRecords: Int,
    val deletedDeliveryFacts: Int,
    val deletedMissionRevisions: Int,
    val deletedEphemeralRows: Int,
    val deletedQuarantineRows: Int,
) {
    /**
     * True when any count is above zero; all zeros, or only negative values, give false.
     */
    val changed: Boolean
        get() = expiredPendingWork > 0 ||
            deletedTerminalWork > 0 ||
            deletedRecords > 0 ||
            deletedDeliveryFacts > 0 ||
            deletedMissionRevisions > 0 ||
            deletedEphemeralRows > 0 ||
            deletedQuarantineRows > 0
}
