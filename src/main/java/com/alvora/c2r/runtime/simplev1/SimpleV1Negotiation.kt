/*
 * Checks a local and a remote OPEN frame against the connected endpoint and against each other,
 * then builds the agreed manifest. Each side's accepted entries must equal, by work ID, entries
 * that the other side offered.
 */
package com.alvora.c2r.runtime.simplev1

object SimpleV1Negotiation {
    fun negotiate(
        context: SimpleV1EndpointContext,
        localOpen: SimpleV1OpenFrame,
        remoteOpen: SimpleV1OpenFrame,
    ): SimpleV1NegotiatedManifest {
        // The local frame must run from this node to the peer, and the remote frame from the peer
        // to this node.
        requireFrameDirection(localOpen, context, outbound = true)
        requireFrameDirection(remoteOpen, context, outbound = false)
        require(localOpen.requesterRole == remoteOpen.requesterRole) { "OPEN requester role mismatch" }
        require(localOpen.targetRole == remoteOpen.targetRole) { "OPEN target role mismatch" }
        require(localOpen.limits == remoteOpen.limits) { "OPEN protocol limit mismatch" }
        // Offered entries that were never accepted are ignored. Any accepted entry that is missing
        // from the offer, or differs from it, fails.
        requireExactAcceptedSubset(localOpen.offered, remoteOpen.accepted, "remote accepted/local offered")
        requireExactAcceptedSubset(remoteOpen.offered, localOpen.accepted, "local accepted/remote offered")
        // Each side's accepted list becomes traffic in the other direction. Sorting by canonical
        // key gives both sides the same order.
        return SimpleV1NegotiatedManifest(
            outboundFromLocal = remoteOpen.accepted.sortedBy { it.canonicalKey },
            inboundToLocal = localOpen.accepted.sortedBy { it.canonicalKey },
        )
    }

    internal fun requireFrameDirection(
        frame: SimpleV1Frame,
        context: SimpleV1EndpointContext,
        outbound: Boolean,
    ) {
        require(frame.session == context.session) {
            "frame session identity, boot IDs, ticket, or route revision mismatch"
        }
        val expectedSender = if (outbound) context.localNodeId else context.actualPeerNodeId
        val expectedPeer = if (outbound) context.actualPeerNodeId else context.localNodeId
        require(frame.senderNodeId == expectedSender) { "frame sender does not match the connected endpoint" }
        require(frame.actualPeerNodeId == expectedPeer) {
            "frame actual peer identity does not match the connected endpoint"
        }
    }

    private fun requireExactAcceptedSubset(
        offered: List<SimpleV1ManifestEntry>,
        accepted: List<SimpleV1ManifestEntry>,
        label: String,
    ) {
        // If work IDs are duplicated, associateBy keeps the last entry. An accepted copy of an
        // earlier duplicate then fails.
        val offeredByWorkId = offered.associateBy { it.workId }
        for (entry in accepted) {
            require(offeredByWorkId[entry.workId] == entry) {
                "$label manifest mismatch for work ${entry.workId}"
            }
        }
    }
}
