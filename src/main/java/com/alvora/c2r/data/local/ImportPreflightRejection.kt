package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

/**
 * Only reasonCode is required, and every other field may be null.
 */
internal data class ImportPreflightRejection(
    val recordId: RecordId?,
    val acceptedHash: ContentHash? = null,
    val observedHash: ContentHash? = null,
    val sourceNodeId: NodeId? = null,
    val reasonCode: String,
)
