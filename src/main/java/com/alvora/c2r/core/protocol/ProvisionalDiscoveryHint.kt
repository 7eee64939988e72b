package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.NodeId

/**
 * Candidate identity and protocol version hint obtained from discovery.
 */
data class ProvisionalDiscoveryHint(
    val nodeId: NodeId,
    val advertisedVersion: ProtocolVersion,
)
