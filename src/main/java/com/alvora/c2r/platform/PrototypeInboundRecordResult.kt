/*
 * Inbound record outcome: stored with a relay flag, duplicate by id, or ignored with a reason.
 */
package com.alvora.c2r.platform

sealed interface PrototypeInboundRecordResult {
    data class Stored(
        val record: PrototypeOpsRecordEntity,
        val shouldRelay: Boolean,
    ) : PrototypeInboundRecordResult

    data class Duplicate(val recordId: String) : PrototypeInboundRecordResult
    data class Ignored(val reason: String) : PrototypeInboundRecordResult
}
