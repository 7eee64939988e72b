/*
 * Bundles one server courier outcome: upload and pull counts, newly committed inbound records, a
 * projection-change flag and an optional failure code.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.SimpleV1Record

data class SimpleV1ServerCourierResult(
    val gatewayActive: Boolean,
    val uploadedRecordCount: Int = 0,
    val uploadedFactCount: Int = 0,
    val pulledRecordCount: Int = 0,
    val newlyCommittedInboundRecords: List<SimpleV1Record> = emptyList(),
    val missionProjectionChanged: Boolean = false,
    val failureCode: String? = null,
) {
    /**
     * True if any of the three counts exceeds zero; the projection flag, inbound list and failure
     * code are ignored.
     */
    val changed: Boolean
        get() = uploadedRecordCount > 0 || uploadedFactCount > 0 || pulledRecordCount > 0
}
