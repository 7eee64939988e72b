/*
 * Pairs a gateway node id and a first-stored time with a deduplicated set of fact ids.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

data class MailboxCourierCopy(
    val gatewayNodeId: NodeId,
    val firstStoredAt: EpochMillis,
    val factIds: Set<MailboxFactId>
)
