package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

/**
 * Private to this file. Only reasonCode is required, and every other field may be null.
 */
private data class ImportPreflightRejection(
    val recordId: RecordId?,
    val acceptedHash: ContentHash? = null,
    val observedHash: ContentHash? = null,
    val sourceNodeId: NodeId? = null,
    val reasonCode: String,
)
