package com.alvora.c2r.platform

import com.alvora.c2r.core.model.SimpleV1Record

/**
 * Oldest first; recordId breaks createdAt ties so equal timestamps order deterministically.
 */
private fun List<SimpleV1Record>.publishUiProjectionOrder(): List<SimpleV1Record> {
    return sortedWith(
        compareBy<SimpleV1Record> { it.createdAt.epochMillis }
            .thenBy { it.recordId.value },
    )
}
