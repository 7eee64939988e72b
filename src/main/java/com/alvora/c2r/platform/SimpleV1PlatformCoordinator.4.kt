package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.authority.InboundFactCommitResult
import com.alvora.c2r.core.authority.OutboundAcknowledgementRejection
import com.alvora.c2r.core.authority.OutboundAcknowledgementResult
import com.alvora.c2r.core.authority.ReceiverFactCommitRequest
import com.alvora.c2r.core.authority.SimpleV1OperationalAuthority

internal class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: String,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
) {
    suspend fun prepareServerWork(limit: Int = 24): List<SimpleV1PreparedServerWork> {
        // The limit is clamped to 1..24, so 0 asks for one item and 100 asks for 24.
        val boundedLimit = limit.coerceIn(1, 24)
        // Up to 1000 ready items are read before filtering for the server hop, so items for other
        // hops also take up that window.
        val work = authority.readyOutboundWork(clock.now(), 1000)
        val prepared = mutableListOf<SimpleV1PreparedServerWork>()
        for (entry in work.filter { it.nextHop == OperationalEndpoint.Server }) {
            if (prepared.size >= boundedLimit) break
            when (val subject = entry.subject) {
                is OutboundSubject.Record -> {
                    // A record or fact that no longer resolves is skipped and does not count
                    // toward the limit.
                    val record = authority.record(subject.recordId) ?: continue
                    val missionRef = record.missionRevisionRefFromPayload()
                    prepared += SimpleV1PreparedServerWork.Record(
                        entry,
                        record,
                        missionRef?.let { authority.currentMissionRevision(it.missionId) },
                    )
                }
                is OutboundSubject.Fact -> {
                    val fact = authority.deliveryFact(subject.receiptId) ?: continue
                    prepared += SimpleV1PreparedServerWork.Fact(entry, fact)
                }
            }
        }
        return prepared
    }

    suspend fun commitServerAcceptedRecord(
        workId: String,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult {
        require(fact.factType == DeliveryFactType.SERVER_ACCEPTED) {
            "server upload acknowledgement must be SERVER_ACCEPTED"
        }
        require(fact.issuerNodeId == SIMPLE_V1_SERVER_NODE_ID) {
            "server upload acknowledgement must be issued by SERVER"
        }
        val record = authority.record(fact.recordId) ?: return OutboundAcknowledgementResult.Rejected(
            workId,
            OutboundAcknowledgementRejection.UNKNOWN_RECORD,
        )
        // A mismatch here throws instead of returning a Rejected result.
        require(fact.intendedRecipient == OperationalEndpoint.Node(record.originNodeId)) {
            "server acceptance must return to the immutable record origin"
        }
        // When this node is the origin there is nothing to relay, so the upload work is
        // acknowledged directly.
        if (record.originNodeId == localNodeId) {
            return authority.acknowledgeRecordWork(workId, fact)
        }
        val preferredHop = fact.intendedRecipient.returnLayer()
        // If the resolver finds no route, the fact falls back to the preferred return layer with a
        // 0L route value.
        val route = routeResolver.resolve(
            fact.intendedRecipient,
            SIMPLE_V1_SERVER_NODE_ID,
            preferredHop,
        ) ?: SimpleV1RouteDecision(
            fact.intendedRecipient,
            preferredHop,
            0L,
        )
        val nextHopNodeId = (route.nextHop as? OperationalEndpoint.Node)?.nodeId
        // A route whose next hop is the server would send the acceptance back where it came from.
        if (nextHopNodeId == SIMPLE_V1_SERVER_NODE_ID) {
            return OutboundAcknowledgementResult.Rejected(
                workId,
                OutboundAcknowledgementRejection.RECEIPT_MISMATCH,
            )
        }
        // The relayed fact work gets the record's expiry.
        val commit = authority.commitInboundFact(
            ReceiverFactCommitRequest(
                fact,
                localNodeId,
                SIMPLE_V1_SERVER_NODE_ID,
                newFactWork(fact, route, clock.now(), record.expiresAt),
            ),
        )
        if (commit is InboundFactCommitResult.Rejected) {
            return OutboundAcknowledgementResult.Rejected(
                workId,
                OutboundAcknowledgementRejection.RECEIPT_MISMATCH,
            )
        }
        // The upload work is acknowledged only once the relayed fact is committed.
        return authority.acknowledgeRecordWork(workId, fact)
    }

    suspend fun acknowledgeServerFact(
        workId: String,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult = authority.acknowledgeFactWork(
        workId,
        DeliveryFactCommitConfirmation(
            fact.receiptId,
            fact.recordId,
            fact.contentHash,
        ),
    )
}
