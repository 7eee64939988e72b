/*
 * Folds a batch of authorized evidence for one record into a DeliveryProjection. project first
 * validates the batch. It allows at most MAX_EVIDENCE_EVENTS inputs, every event must bind the
 * given record id and hash, and a repeated evidence id must carry the same evidence hash, so
 * duplicates collapse to one entry. It then keeps the earliest observedAt for each evidence type,
 * and tracks next-hop custody separately for each related node. Any failed check throws
 * IllegalArgumentException from require or requireNotNull, so the caller gets either a complete
 * projection or none.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryEvidenceEvent
import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.EvidenceId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

object DeliveryProjector {
    const val MAX_EVIDENCE_EVENTS = 512

    fun project(
        recordId: RecordId,
        recordHash: ContentHash,
        events: Collection<AuthorizedDeliveryEvidence>,
    ): DeliveryProjection {
        // The cap applies to the raw input size before deduplication, so 513 copies of one event
        // fail even though they would collapse to a single entry.
        require(events.size <= MAX_EVIDENCE_EVENTS) { "delivery projection exceeds $MAX_EVIDENCE_EVENTS evidence events" }

        val uniqueEvents = mutableMapOf<EvidenceId, DeliveryEvidenceEvent>()
        events.forEach { authorized ->
            val event = authorized.evidence.event
            require(event.recordId == recordId && event.recordHash == recordHash) {
                "delivery evidence must bind the projected record id and hash"
            }
            // Re-delivery of the same evidence is tolerated only when its hash matches; the same
            // id with a different hash throws.
            val existing = uniqueEvents[event.evidenceId]
            if (existing == null) {
                uniqueEvents[event.evidenceId] = event
            } else {
                require(existing.evidenceHash == event.evidenceHash) {
                    "conflicting delivery evidence id ${event.evidenceId}"
                }
            }
        }

        var localQueuedAt: EpochMillis? = null
        // Insertion-ordered, so custodians keep the order in which they were first met while
        // iterating uniqueEvents.
        val custodyByNode = linkedMapOf<NodeId, EpochMillis>()
        var forwardedAt: EpochMillis? = null
        var destinationReceivedAt: EpochMillis? = null
        var seenAt: EpochMillis? = null
        var gatewayCustodyAt: EpochMillis? = null
        var serverAcceptedAt: EpochMillis? = null
        var externalAcknowledgedAt: EpochMillis? = null
        var returnInTransitAt: EpochMillis? = null
        var originAckAt: EpochMillis? = null
        var expiredAt: EpochMillis? = null

        // Each type keeps only its earliest timestamp: SEEN events at 300 and then 200 leave
        // seenAt at 200, and both still count towards evidenceCount if their ids differ.
        uniqueEvents.values.forEach { event ->
            when (event.type) {
                DeliveryEvidenceType.LOCAL_QUEUED -> localQueuedAt = earliest(localQueuedAt, event.observedAt)
                DeliveryEvidenceType.NEXT_HOP_CUSTODY -> {
                    // A custody event without relatedNodeId throws, since there is no node to key
                    // it by.
                    val custodian = requireNotNull(event.relatedNodeId) { "next-hop custody evidence requires relatedNodeId" }
                    custodyByNode[custodian] = earliest(custodyByNode[custodian], event.observedAt)
                }
                DeliveryEvidenceType.FORWARDED -> forwardedAt = earliest(forwardedAt, event.observedAt)
                DeliveryEvidenceType.DESTINATION_RECEIVED -> destinationReceivedAt = earliest(destinationReceivedAt, event.observedAt)
                DeliveryEvidenceType.SEEN -> seenAt = earliest(seenAt, event.observedAt)
                DeliveryEvidenceType.GATEWAY_CUSTODY -> gatewayCustodyAt = earliest(gatewayCustodyAt, event.observedAt)
                DeliveryEvidenceType.SERVER_ACCEPTED -> serverAcceptedAt = earliest(serverAcceptedAt, event.observedAt)
                DeliveryEvidenceType.EXTERNAL_ACKNOWLEDGED -> externalAcknowledgedAt = earliest(externalAcknowledgedAt, event.observedAt)
                DeliveryEvidenceType.RETURN_ACK_IN_TRANSIT -> returnInTransitAt = earliest(returnInTransitAt, event.observedAt)
                DeliveryEvidenceType.ORIGIN_ACK_RECEIVED -> originAckAt = earliest(originAckAt, event.observedAt)
                DeliveryEvidenceType.EXPIRED -> expiredAt = earliest(expiredAt, event.observedAt)
            }
        }

        // Event types that never appeared leave their fields null, and evidenceCount is the number
        // of distinct evidence ids, not the input size.
        return DeliveryProjection(
            recordId = recordId,
            recordHash = recordHash,
            localQueuedAt = localQueuedAt,
            relay = RelayDeliveryBranch(
                peersInCustody = custodyByNode.toMap(),
                forwardedAt = forwardedAt,
            ),
            destination = DestinationDeliveryBranch(
                receivedAt = destinationReceivedAt,
                seenAt = seenAt,
            ),
            gateway = GatewayDeliveryBranch(
                custodyAt = gatewayCustodyAt,
                serverAcceptedAt = serverAcceptedAt,
                externalAcknowledgedAt = externalAcknowledgedAt,
            ),
            returnedAcknowledgement = ReturnAcknowledgementBranch(
                inTransitAt = returnInTransitAt,
                originReceivedAt = originAckAt,
            ),
            expiredAt = expiredAt,
            evidenceCount = uniqueEvents.size,
        )
    }

    /**
     * Takes the candidate when there is no current value or the candidate is strictly earlier, so
     * a tie keeps the current value.
     */
    private fun earliest(current: EpochMillis?, candidate: EpochMillis): EpochMillis =
        if (current == null || candidate < current) candidate else current
}
