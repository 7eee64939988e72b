package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.OutboundWorkRebind
import com.alvora.c2r.core.SimpleV1OperationalAuthority

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
) {
    // Re-checks ready outbound work and rebinds it where the resolved route or expected receipt has changed.
    suspend fun reconcilePendingRoutes(limit: Int): Int {
        // One timestamp serves both the readiness query and every rebind's update time in this
        // pass.
        val now = clock.now()
        var changed = 0
        // The batch size is clamped to 1..1000, so a limit of 0 still reads one item and 5000
        // reads at most 1000.
        authority.readyOutboundWork(now, limit.coerceIn(1, 1_000)).forEach { work ->
            // For records, the hop we received it from is taken from our own relay-stored fact.
            val previousHop = (work.subject as? OutboundSubject.Record)?.recordId?.let { recordId ->
                authority.factsForRecord(recordId, 64)
                    .asSequence()
                    .filter { fact -> fact.factType == DeliveryFactType.RELAY_STORED && fact.issuerNodeId == localNodeId }
                    .mapNotNull(::previousHopFromFact)
                    .firstOrNull()
                    ?.value
            }
            // Work with no resolvable route is left as it is and skipped.
            val route = routeResolver.resolve(work.finalDestination, previousHop, work.messageLayer) ?: return@forEach
            val expectedReceipt = when (val subject = work.subject) {
                is OutboundSubject.Record -> {
                    // If the record is gone, its work is skipped rather than rebound.
                    val record = authority.record(subject.recordId) ?: return@forEach
                    expectedRecordReceipt(record, localNodeId, route.nextHop, missionRevisionRefFromPayload(record))
                }
                is OutboundSubject.Fact -> subject.receiptId
            }
            if (
                route.nextHop != work.nextHop ||
                route.layer != work.messageLayer ||
                route.routeRevision != work.routeRevision ||
                expectedReceipt != work.expectedAcknowledgementReceiptId
            ) {
                // Only a non-null result from the rebind counts as a change, so work the authority
                // declined to rebind is not counted; urgency and hop count are carried over
                // unchanged.
                authority.rebindPendingWork(
                    OutboundWorkRebind(
                        workId = work.workId,
                        nextHop = route.nextHop,
                        expectedAcknowledgementReceiptId = expectedReceipt,
                        transportLayer = route.layer,
                        urgency = work.urgency,
                        routeRevision = route.routeRevision,
                        hopCount = work.hopCount,
                        updatedAtEpochMillis = now,
                    ),
                )?.let { changed += 1 }
            }
        }
        return changed
    }
}
