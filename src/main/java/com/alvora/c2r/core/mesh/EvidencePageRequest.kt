/*
 * Requests one page of a record's evidence, after an optional cursor.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.RecordId

data class EvidencePageRequest(
    val recordId: RecordId,
    val after: EvidenceCursor? = null,
    val limit: Int = DEFAULT_LIMIT
) {
    init {
        // Zero, negative or over-500 limits throw at construction; the default is 100.
        require(limit in 1..MAX_LIMIT) { "evidence page limit must be in 1..$MAX_LIMIT" }
    }

    companion object {
        const val DEFAULT_LIMIT = 100
        const val MAX_LIMIT = 500
    }
}
