/*
 * Result of one import pass: either the exact counts, or a rejection with an optional record id
 * and a reason code.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.RecordId

sealed interface SimpleV1ImportResult {
    data class Imported(val counts: SimpleV1ImportCounts) : SimpleV1ImportResult

    data class Rejected(
        val recordId: RecordId?,
        val reasonCode: String,
    ) : SimpleV1ImportResult
}
