/*
 * Turns local actions (messages, mission status changes, presence pulses, read marks) into
 * canonical records or delivery facts, each paired with outbound work, and persists them through
 * the operational authority. For sending, selectRadioDemand asks the local radio arbiter which
 * peer and layer to serve. prepareTransfers then packs that peer's ready work into a bounded
 * batch, dataFrame wraps each item, and acknowledge or scheduleRetry settle it. Inbound frames
 * pass through commitInboundData, which validates and stores them, queues relay work toward the
 * final destination and builds the acknowledgement; server uploads and pulls have their own
 * prepare and commit paths. The only mutable state kept here is the arbiter state behind a mutex;
 * the publish methods project stored records into PrototypeMeshState for the UI.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.GeoFix
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleProgression
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.core.routing.ArbiterDemandId
import com.alvora.c2r.core.routing.LocalRadioArbiter
import com.alvora.c2r.core.routing.LocalRadioArbiterState
import com.alvora.c2r.core.routing.MessageLayer as RoutingMessageLayer
import com.alvora.c2r.core.routing.PresencePulse
import com.alvora.c2r.core.routing.RadioArbiterDecision
import com.alvora.c2r.core.routing.RadioDemand
import com.alvora.c2r.core.routing.RadioDemandDirection
import com.alvora.c2r.data.local.InboundFactCommitResult
import com.alvora.c2r.data.local.LocalFactCreateRequest
import com.alvora.c2r.data.local.LocalFactCreateResult
import com.alvora.c2r.data.local.LocalRecordCreateRequest
import com.alvora.c2r.data.local.LocalRecordCreateResult
import com.alvora.c2r.data.local.OutboundAcknowledgementRejection
import com.alvora.c2r.data.local.OutboundAcknowledgementResult
import com.alvora.c2r.data.local.OutboundWorkRebind
import com.alvora.c2r.data.local.ReceiverFactCommitRequest
import com.alvora.c2r.data.local.ReceiverRecordCommitRequest
import com.alvora.c2r.data.local.ReceiverRecordCommitResult
import com.alvora.c2r.data.local.SimpleV1OperationalAuthority
import com.alvora.c2r.platform.simplev1.SimpleV1PresencePulseCodec
import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1Acknowledgements
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DataSubject
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFact
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFactCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1ManifestEntry
import com.alvora.c2r.runtime.simplev1.SimpleV1MessageLayer
import com.alvora.c2r.runtime.simplev1.SimpleV1Record as SimpleV1WireRecord
import com.alvora.c2r.runtime.simplev1.SimpleV1RecordCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import com.alvora.c2r.runtime.simplev1.SimpleV1TransferMetadata
import com.alvora.c2r.runtime.simplev1.fromDomain
import com.alvora.c2r.runtime.simplev1.toDomain
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Holds no records itself: every read and write goes through authority, routeResolver picks next
 * hops, and clock supplies every timestamp. presencePulseObserver is optional and is told about
 * presence pulses only after they are durably committed inbound. The arbiter's state is passed in
 * and taken back on each call rather than kept by this class's callers.
 */
internal class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
    private val clock: Clock,
    private val routeResolver: SimpleV1RouteResolver,
    private val presencePulseObserver: SimpleV1PresencePulseObserver? = null,
    private val arbiter: LocalRadioArbiter = LocalRadioArbiter(),
) {
    /**
     * Serialises selectRadioDemand, so each arbiter decision starts from the state the previous
     * decision stored; without it two callers could read the same arbiterState and one decision's
     * result would be lost.
     */
    private val arbiterMutex = Mutex()
    /**
     * Replaced, not mutated, after every arbiter decision, including idle and field-test ones.
     */
    private var arbiterState = LocalRadioArbiterState()

    /**
     * Creates a user-originated record and its first outbound work and hands both to the authority
     * in one createLocalRecord request. The kind fixes the destination, record type and layer.
     * missionProjection, when given, is fed into the work's expected receipt id and passed to the
     * authority with the record.
     */
    suspend fun enqueueLocalRecord(
        kind: PrototypeRecordKind,
        body: String,
        targetPeerNodeId: NodeId? = null,
        missionProjection: MissionRevision? = null,
    ): LocalRecordCreateResult {
        require(kind != PrototypeRecordKind.SERVER_RECEIPT) {
            "server receipts must be created from exact server acceptance"
        }
        // String.toByteArray defaults to UTF-8, so the cap below counts encoded bytes, not
        // characters; a body of only whitespace trims to nothing and fails the next check.
        val payload = body.trim().toByteArray()
        require(payload.isNotEmpty()) { "message payload must not be empty" }
        // 48 * 1024 is 49152, the figure in the message; a payload of exactly 49152 bytes passes.
        require(payload.size <= MAX_OPERATIONAL_PAYLOAD_BYTES) { "message payload exceeds 49152 bytes" }
        // TEXT and MISSION_ASSIGNMENT throw here when targetPeerNodeId is null; all other kinds
        // ignore it and go to the server.
        val destination = kind.finalDestination(targetPeerNodeId)
        // Mission kinds get URGENT_CONTROL even when bound for the server, so MISSION_STATUS does
        // not travel on NODE_SERVER.
        val layer = kind.preferredLayer(destination)
        // With no resolved route the work is aimed straight at the final destination on the
        // preferred layer with route revision 0; reconcilePendingRoutes can rebind it once a route
        // resolves.
        val initialRoute = routeResolver.resolve(destination, null, layer)
            ?: SimpleV1RouteDecision(destination, layer, routeRevision = 0L)
        val now = clock.now()
        // The id is the lower-cased kind name plus a random UUID, so a TEXT record gets
        // text-<uuid>; the record allows MAX_HOPS (64) hops and carries no origin sequence.
        val record = SimpleV1RecordCanonicalV1.create(
            RecordId("${kind.name.lowercase()}-${UUID.randomUUID()}"),
            localNodeId,
            destination,
            kind.toDomainRecordType(),
            payload,
            now,
            // Local records expire after 30 days.
            now.plusBounded(DEFAULT_RECORD_TTL_MILLIS),
            MAX_HOPS,
            null,
        )
        val missionRef = missionProjection?.let {
            MissionRevisionRef(it.missionId, it.revision)
        }
        // missionRef goes into the expected receipt id, so the same bytes with and without a
        // mission expect different receipts. Urgency is 1 only on URGENT_CONTROL, which here means
        // the two mission kinds.
        val work = record.newRecordWork(
            localNodeId,
            initialRoute,
            missionRef,
            now,
            if (layer == MessageLayer.URGENT_CONTROL) 1 else 0,
        )
        return authority.createLocalRecord(
            LocalRecordCreateRequest(
                record = record,
                localNodeId = localNodeId,
                outboundWork = work,
                missionProjection = missionProjection,
            ),
        )
    }

    /**
     * Queues a presence pulse for upload to the server. Returns null with nothing stored when the
     * pulse is already stale at the current clock or no server route resolves; unlike user records
     * there is no fallback route.
     */
    suspend fun enqueuePresencePulse(pulse: PresencePulse): LocalRecordCreateResult? {
        // The pulse's destinationNodeId names the node it describes, and commitInboundRecord on
        // the receiver checks it against the record origin, so only the publishing node may
        // enqueue it.
        require(pulse.destinationNodeId == localNodeId) { "presence pulse destination must be the publishing node" }
        val now = clock.now()
        if (!pulse.isFresh(now)) return null
        val route = routeResolver.resolve(
            finalDestination = OperationalEndpoint.Server,
            previousHopNodeId = null,
            preferredLayer = MessageLayer.NODE_SERVER,
        ) ?: return null
        // Both the payload and the record id come from the codec; commitInboundRecord recognises
        // presence records by that id and decodes this payload.
        val payload = SimpleV1PresencePulseCodec.encode(pulse)
        // Record expiry equals pulse.expiresAt and the hop limit is PRESENCE_MAX_HOPS (63); the
        // receiver rejects a presence record whose expiry differs from the decoded pulse or whose
        // frame hop count is 63 or more. The pulse sequence becomes the origin sequence.
        val record = SimpleV1RecordCanonicalV1.create(
            SimpleV1PresencePulseCodec.recordId(pulse),
            localNodeId,
            OperationalEndpoint.Server,
            RecordType.PROFILE,
            payload,
            now,
            pulse.expiresAt,
            PRESENCE_MAX_HOPS,
            OriginSequence(pulse.pulseSequence),
        )
        // Urgency 0 and no mission reference; the expected receipt follows from the resolved next
        // hop.
        val work = record.newRecordWork(
            localNodeId,
            route,
            null,
            now,
            0,
        )
        return authority.createLocalRecord(
            LocalRecordCreateRequest(
                record = record,
                localNodeId = localNodeId,
                outboundWork = work,
            ),
        )
    }

    // Reads ready outbound work under the arbiter lock and asks the local radio
    // arbiter which demand to serve next.
    suspend fun selectRadioDemand(fieldTestWaiting: Boolean): SimpleV1RadioDemandSelection? =
        arbiterMutex.withLock {
            // One timestamp serves the ready-work query, the overdue test, the arbiter and the
            // wait bucket, so all four agree.
            val now = clock.now()
            // At most 1000 ready items are considered per decision.
            val outbound = authority.readyOutboundWork(now, limit = MAX_READY_WORK)
            // Work whose next hop is the server is not a radio demand and is dropped; each
            // remaining item becomes one demand.
            val demands = outbound.mapNotNull { work ->
                val peer = (work.nextHop as? OperationalEndpoint.Node)?.nodeId ?: return@mapNotNull null
                // workRevision fingerprints all ready work for the same peer, not only this item,
                // so every demand for one peer carries the same value, and it changes when any of
                // that peer's work is retried, rebound or rescheduled. Example: work first queued
                // 100 s ago is overdue since its firstQueuedAt; work queued 60 s ago has
                // overdueSince null.
                RadioDemand(
                    demandId = ArbiterDemandId("w-${work.workId.value}"),
                    peerNodeId = peer,
                    layer = work.messageLayer.toRoutingLayer(),
                    direction = RadioDemandDirection.OUTBOUND,
                    firstQueuedAt = work.firstQueuedAt,
                    // Only set once the work has been queued for 90 s or longer.
                    overdueSince = work.firstQueuedAt.takeIf { now.value - it.value >= OVERDUE_AFTER_MILLIS },
                    workRevision = workRevision(outbound
                        .filter { (it.nextHop as? OperationalEndpoint.Node)?.nodeId == peer }),
                )
            }
            // Field-test and idle decisions still replace arbiterState, then yield null so the
            // caller sends no operational traffic.
            when (val decision = arbiter.next(arbiterState, demands, fieldTestWaiting, now)) {
                is RadioArbiterDecision.FieldTest, is RadioArbiterDecision.Idle -> {
                    arbiterState = decision.state
                    null
                }
                is RadioArbiterDecision.Operational -> {
                    arbiterState = decision.state
                    val selected = decision.selection.demand
                    // Example for waitBucket: work first queued 95 s ago gives 95000 / 30000 = 3;
                    // a clock behind firstQueuedAt gives a negative quotient, clamped to 0.
                    SimpleV1RadioDemandSelection(
                        peerNodeId = selected.peerNodeId,
                        layer = selected.layer,
                        workRevision = selected.workRevision,
                        overdue = selected.isOverdue(now),
                        // Age in 30 s steps, capped at 15.
                        waitBucket = ((now.value - selected.firstQueuedAt.value) / WAIT_BUCKET_MILLIS).toInt().coerceIn(0, SimpleV1Advertisement.MAX_WAIT_BUCKET),
                    )
                }
            }
        }

    // Re-checks ready outbound work and rebinds it where the resolved route or expected receipt has changed.
    suspend fun reconcilePendingRoutes(limit: Int = MAX_READY_WORK): Int {
        // Returns how many items were rebound. The limit is clamped to 1..1000, so zero or a
        // negative limit still checks one item.
        val now = clock.now()
        var changed = 0
        authority.readyOutboundWork(now, limit.coerceIn(1, MAX_READY_WORK)).forEach { work ->
            // For records, the hop we received it from is taken from our own relay-stored fact.
            val previousHop = (work.subject as? OutboundSubject.Record)?.recordId?.let { recordId ->
                authority.factsForRecord(recordId, MAX_FACTS_FOR_ROUTE_RECONCILIATION)
                    .asSequence()
                    .filter { fact -> fact.factType == DeliveryFactType.RELAY_STORED && fact.issuerNodeId == localNodeId }
                    .mapNotNull(::previousHopFromFact)
                    .firstOrNull()
            }
            // Work with no resolvable route is left as it is rather than reset.
            val route = routeResolver.resolve(work.finalDestination, previousHop, work.messageLayer) ?: return@forEach
            // For a record the receipt is recomputed against the new next hop and the mission
            // reference in its payload, and work whose record is gone is skipped; a fact's receipt
            // is its own id, so for facts only the route fields can differ.
            val expectedReceipt = when (val subject = work.subject) {
                is OutboundSubject.Record -> {
                    val record = authority.record(subject.recordId) ?: return@forEach
                    expectedRecordReceipt(record, localNodeId, route.nextHop, missionRevisionRefFromPayload(record))
                }
                is OutboundSubject.Fact -> subject.receiptId
            }
            // Any one of the four differing triggers a rebind; unchanged work is not rewritten, so
            // repeated calls do nothing once routes are stable.
            if (
                route.nextHop != work.nextHop ||
                route.layer != work.messageLayer ||
                route.routeRevision != work.routeRevision ||
                expectedReceipt != work.expectedAcknowledgementReceiptId
            ) {
                // nextEligibleAt = now makes the rebound work eligible at once instead of waiting
                // out a retry delay; urgency and hop count carry over. changed grows only when the
                // authority returns a rebound item.
                authority.rebindPendingWork(
                    OutboundWorkRebind(
                        workId = work.workId,
                        nextHop = route.nextHop,
                        expectedAcknowledgementReceiptId = expectedReceipt,
                        messageLayer = route.layer,
                        urgency = work.urgency,
                        routeRevision = route.routeRevision,
                        hopCount = work.hopCount,
                        nextEligibleAt = now,
                    ),
                )?.let { changed += 1 }
            }
        }
        return changed
    }

    /**
     * Collects up to limit server-bound items, clamped to 1..24, in the order readyOutboundWork
     * returns them. Up to 1000 ready items are read and filtered; items whose record or fact can
     * no longer be loaded are skipped and do not count toward the limit.
     */
    suspend fun prepareServerWork(limit: Int = 24): List<SimpleV1PreparedServerWork> {
        val boundedLimit = limit.coerceIn(1, 24)
        val work = authority.readyOutboundWork(clock.now(), MAX_READY_WORK)
        val prepared = mutableListOf<SimpleV1PreparedServerWork>()
        for (entry in work.filter { it.nextHop == OperationalEndpoint.Server }) {
            if (prepared.size >= boundedLimit) break
            when (val subject = entry.subject) {
                is OutboundSubject.Record -> {
                    val record = authority.record(subject.recordId) ?: continue
                    // A record whose payload names a mission is sent with the authority's current
                    // revision of that mission, which may be null.
                    val missionRef = missionRevisionRefFromPayload(record)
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

    /**
     * Settles upload work after the server accepted a record. For this node's own record the
     * acceptance simply acknowledges the work. For a record this node only relayed, the acceptance
     * must also travel back to the origin, so it is first committed as an inbound fact with relay
     * work, and the upload work is acknowledged only if that commit succeeds.
     */
    suspend fun commitServerAcceptedRecord(
        workId: OutboundWorkId,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult {
        // These checks, like the origin check below, throw IllegalArgumentException rather than
        // returning Rejected; only an unknown record yields a rejection.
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
        require(fact.intendedRecipient == OperationalEndpoint.Node(record.originNodeId)) {
            "server acceptance must return to the immutable record origin"
        }
        // The origin is this node, so nothing has to be forwarded.
        if (record.originNodeId == localNodeId) {
            return authority.acknowledgeRecordWork(workId, fact)
        }
        // intendedRecipient is a node after the check above, so the preferred layer is always
        // PASSIVE.
        val preferredHop = fact.intendedRecipient.returnLayer()
        // SERVER is passed as the previous hop; when no route resolves, the fact is aimed straight
        // at the origin with revision 0.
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
        // A route that would hand the fact back to the server node is refused as RECEIPT_MISMATCH,
        // and the upload work stays unacknowledged.
        if (nextHopNodeId == SIMPLE_V1_SERVER_NODE_ID) {
            return OutboundAcknowledgementResult.Rejected(
                workId,
                OutboundAcknowledgementRejection.RECEIPT_MISMATCH,
            )
        }
        // The relay work expires with the record, so the returning fact lives no longer than the
        // record it confirms.
        val commit = authority.commitInboundFact(
            ReceiverFactCommitRequest(
                fact,
                localNodeId,
                SIMPLE_V1_SERVER_NODE_ID,
                fact.newFactWork(route, clock.now(), record.expiresAt),
            ),
        )
        if (commit is InboundFactCommitResult.Rejected) {
            return OutboundAcknowledgementResult.Rejected(
                workId,
                OutboundAcknowledgementRejection.RECEIPT_MISMATCH,
            )
        }
        return authority.acknowledgeRecordWork(workId, fact)
    }

    /**
     * Acknowledges uploaded fact work with a confirmation built from the fact's receipt id, record
     * id and content hash; the authority decides whether it matches the work.
     */
    suspend fun acknowledgeServerFact(
        workId: OutboundWorkId,
        fact: DeliveryFact,
    ): OutboundAcknowledgementResult = authority.acknowledgeFactWork(
        workId,
        DeliveryFactCommitConfirmation(
            fact.receiptId,
            fact.recordId,
            fact.contentHash,
        ),
    )

    /**
     * Commits a record pulled from the server. Returns null when the record is quarantined or when
     * its mission reference cannot be established or disagrees with serverMissionRevision;
     * otherwise the result carries the acknowledgement fact, the stored mission projection and the
     * replay flag.
     */
    suspend fun commitServerPulledRecord(
        record: SimpleV1Record,
        serverMissionRevision: MissionRevisionRef?,
    ): SimpleV1ServerInboundCommit? {
        // True only when the final destination is this node; a server-addressed record counts as
        // not local and gets relay work below.
        val missionAddressedLocally = (record.finalDestination as? OperationalEndpoint.Node)
            ?.nodeId == localNodeId
        // A gateway also keeps the revision of a mission it relays, so that the rescuer's events
        // for it can be uploaded with their mission state.
        val inlineMission = if (record.recordType == RecordType.MISSION) {
            (record.finalDestination as? OperationalEndpoint.Node)?.let { toMissionRevision(record, it.nodeId) }
        } else {
            null
        }
        // Example: a MISSION_EVENT whose payload names revision 4 is accepted when
        // serverMissionRevision is null or equals that reference, and dropped when the server
        // reports revision 5. A non-mission record that arrives with any server mission revision
        // is dropped.
        val missionRevisionRef = when {
            record.recordType == RecordType.MISSION ||
                record.recordType == RecordType.MISSION_EVENT -> {
                // For MISSION records the parsed envelope wins; the payload's mission_id and
                // revision fields are the fallback, and the only source for events.
                val ref = inlineMission?.let {
                    MissionRevisionRef(
                        missionId = it.missionId,
                        revision = it.revision,
                    )
                } ?: missionRevisionRefFromPayload(record) ?: return null
                if (
                    serverMissionRevision != null &&
                    serverMissionRevision != ref
                ) return null
                ref
            }

            serverMissionRevision != null -> return null
            else -> null
        }
        // Records not addressed to this node are queued for relay towards their final destination.
        val relayWork = if (!missionAddressedLocally) {
            // Relayed mission assignments travel on URGENT_CONTROL with urgency 1; every other
            // pulled record is relayed on PASSIVE.
            val layer = if (record.recordType == RecordType.MISSION) {
                MessageLayer.URGENT_CONTROL
            } else {
                MessageLayer.PASSIVE
            }
            // SERVER is the previous hop; with no route the record goes straight to its final
            // destination on that layer, revision 0.
            val route = routeResolver.resolve(
                record.finalDestination,
                SIMPLE_V1_SERVER_NODE_ID,
                layer,
            ) ?: SimpleV1RouteDecision(record.finalDestination, layer, 0L)
            record.newRecordWork(
                localNodeId = localNodeId,
                route = route,
                missionRevision = missionRevisionRef,
                now = clock.now(),
                urgency = if (layer == MessageLayer.URGENT_CONTROL) 1 else 0,
            )
        } else {
            null
        }
        // The acknowledgement is addressed to the server endpoint whatever the record's origin,
        // since the server is the hop it came from.
        return when (
            val result = authority.commitInboundRecord(
                ReceiverRecordCommitRequest(
                    record = record,
                    receivingNodeId = localNodeId,
                    previousHopNodeId = SIMPLE_V1_SERVER_NODE_ID,
                    acknowledgementRecipient = OperationalEndpoint.Server,
                    relayWork = relayWork,
                    missionRevisionRef = missionRevisionRef,
                    missionProjection = inlineMission,
                ),
            )
        ) {
            is ReceiverRecordCommitResult.Committed -> SimpleV1ServerInboundCommit(
                record = record,
                acknowledgementFact = result.acknowledgement,
                missionRevision = result.missionProjection,
                wasReplay = result.recordWasReplay,
            )

            is ReceiverRecordCommitResult.Quarantined -> null
        }
    }


    /**
     * Packs ready work for one peer into a batch: first all work on the selected layer, then at
     * most four items from layers whose priority number exceeds the selected one's. Example:
     * selecting N (1) lets P (2) and D (3) work ride along, while selecting D (3) adds none. The
     * batch ends at 24 items or 262144 bytes, and piggyback items share a 32768-byte budget.
     */
    public suspend fun prepareTransfers(
        peerNodeId: NodeId,
        selectedLayer: RoutingMessageLayer,
    ): List<SimpleV1PreparedTransfer> {
        val candidates = authority.readyOutboundWork(clock.now(), MAX_READY_WORK)
            .filter { work ->
                val hop = work.nextHop as? OperationalEndpoint.Node ?: return@filter false
                hop.nodeId == peerNodeId
            }
        val selected = candidates.filter { it.messageLayer.toRoutingLayer() == selectedLayer }
        // Higher-priority work on other layers rides along as piggyback.
        val passive = candidates
            .filter {
                val layer = it.messageLayer.toRoutingLayer()
                layer != selectedLayer && layer.priority > selectedLayer.priority
            }
            .take(MAX_PIGGYBACK_RECORDS)
        var bytes = 0
        var piggybackBytes = 0
        val result = mutableListOf<SimpleV1PreparedTransfer>()
        // Selected-layer work comes before piggyback work, so the main lane claims the byte budget
        // first.
        for ((work, passiveLane) in selected.map { it to false } + passive.map { it to true }) {
            if (result.size >= 24) break
            // Work whose record or fact has disappeared is skipped.
            val subjectPayload = loadWireSubject(work) ?: continue
            val size = subjectPayload.canonicalSizeBytes
            // The first item that does not fit the total budget ends the batch even if a later one
            // would fit. Example: with 250000 bytes taken, 12144 remain, so a 20000-byte item
            // stops the loop.
            if (size > 262144 - bytes) break
            // A piggyback item over the remaining piggyback budget is only skipped, so a smaller
            // one after it can still go.
            if (passiveLane && size > MAX_PIGGYBACK_BYTES - piggybackBytes) continue
            // The manifest entry pairs the work id with the subject's type, id and hash and the
            // wire layer.
            result += SimpleV1PreparedTransfer(
                work = work,
                subject = subjectPayload,
                manifestEntry = SimpleV1ManifestEntry(
                    workId = work.workId.value,
                    subjectType = subjectPayload.subjectType,
                    subjectId = subjectPayload.subjectId,
                    subjectHash = subjectPayload.subjectHash,
                    layer = work.messageLayer.toWireLayer(),
                ),
                piggyback = passiveLane,
            )
            bytes += size
            if (passiveLane) piggybackBytes += size
        }
        return result
    }

    /**
     * Builds the wire frame for one prepared transfer. A fresh transfer id is drawn on every call,
     * so resending the same work gives a new transferId but the same workId; the route revision
     * comes from the session, not the work.
     */
    fun dataFrame(
        session: SimpleV1SessionIdentity,
        peerNodeId: String,
        prepared: SimpleV1PreparedTransfer,
    ): SimpleV1DataFrame =
        SimpleV1DataFrame(
            session = session,
            senderNodeId = localNodeId.value,
            actualPeerNodeId = peerNodeId,
            transfer =
                SimpleV1TransferMetadata(
                    workId = prepared.work.workId.value,
                    transferId = "x-${UUID.randomUUID()}",
                    layer = prepared.work.messageLayer.toWireLayer(),
                    routeRevision = session.routeRevision,
                    hopCount = prepared.work.hopCount,
                ),
            subject = prepared.subject,
        )

    /**
     * Records a send attempt; the attempt count it advances is what scheduleRetry later reads.
     */
    suspend fun recordSocketWrite(workId: OutboundWorkId): OutboundWork? = authority.recordOutboundAttempt(workId)

    /**
     * Reschedules failed work; returns null when the work no longer exists.
     */
    suspend fun scheduleRetry(
        workId: OutboundWorkId,
        failureCode: String,
        delayMillis: Long,
    ): OutboundWork? {
        val current = authority.outboundWork(workId) ?: return null
        // The requested delay is raised to at least 1 ms and handed to SimpleV1RetryPolicy as the
        // base, together with the current attempt count.
        val bounded =
            SimpleV1RetryPolicy.nextDelayMillis(
                attemptCount = current.attemptCount,
                baseDelayMillis = delayMillis.coerceAtLeast(1L),
            )
        // The attempt count read above goes along as expectedAttemptCount, the failure code is cut
        // to its first 128 characters, and the eligibility time saturates instead of overflowing.
        return authority.scheduleOutboundRetry(
            workId = workId,
            expectedAttemptCount = current.attemptCount,
            nextEligibleAt = clock.now().plusBounded(bounded),
            failureCode = failureCode.take(MAX_FAILURE_CODE_BYTES),
        )
    }

    /**
     * Dispatches an inbound frame by subject type; only records and delivery facts are committed,
     * any other subject is rejected with a fixed reason code. previousHopNodeId is used for
     * records, while facts take their previous hop from the frame's sender id.
     */
    suspend fun commitInboundData(
        data: SimpleV1DataFrame,
        previousHopNodeId: String,
    ): SimpleV1InboundCommit =
        when (val subject = data.subject) {
            is SimpleV1WireRecord -> commitInboundRecord(data, subject.toDomain(), NodeId(previousHopNodeId))
            is SimpleV1DeliveryFact -> commitInboundFact(data, subject.toDomain())
            else -> SimpleV1InboundCommit.Rejected("field_probe_requires_diagnostic_runtime")
        }

    /**
     * Applies a peer's acknowledgement to the work named by its correlation. A record commit
     * carries the committed fact itself, a fact commit carries only a fact id, and a field-probe
     * commit is rejected as WRONG_SUBJECT_TYPE.
     */
    suspend fun acknowledge(ack: SimpleV1AckFrame): OutboundAcknowledgementResult {
        val workId = OutboundWorkId(ack.correlation.workId)
        return when (val commit = ack.commit) {
            is SimpleV1RecordCommit ->
                authority.acknowledgeRecordWork(
                    workId = workId,
                    fact = commit.committedFact.toDomain(),
                )
            is SimpleV1DeliveryFactCommit -> {
                // Prefer the stored fact; otherwise build the confirmation from the ack's correlation.
                val exactAcknowledgement =
                    authority.deliveryFact(ReceiptId(commit.confirmation.factId))
                        ?.let {
                            // When the fact is stored here its record id and hash are used;
                            // otherwise they come from the ack's correlation fields.
                            DeliveryFactCommitConfirmation(
                                receiptId = it.receiptId,
                                recordId = it.recordId,
                                contentHash = it.contentHash,
                            )
                        }
                        ?: DeliveryFactCommitConfirmation(
                            receiptId = ReceiptId(commit.confirmation.factId),
                            recordId = RecordId(ack.correlation.subjectId),
                            contentHash = ContentHash(ack.correlation.subjectHash),
                        )
                authority.acknowledgeFactWork(workId, exactAcknowledgement)
            }
            is SimpleV1FieldProbeCommit ->
                OutboundAcknowledgementResult.Rejected(
                    workId = workId,
                    reason = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                )
        }
    }

    /**
     * Issues a READ fact for a record delivered to this node and queues it toward the record's
     * semantic return endpoint. Returns null when the record is unknown or not addressed to this
     * node.
     */
    suspend fun markRead(
        recordId: RecordId,
    ): LocalFactCreateResult? {
        val record = authority.record(recordId) ?: return null
        val localEndpoint = record.finalDestination as? OperationalEndpoint.Node ?: return null
        if (localEndpoint.nodeId != localNodeId) {
            return null
        }

        // COMMAND, BULLETIN and MISSION records addressed to a node report back to the server;
        // other records report to their origin node.
        val returnEndpoint = record.semanticReturnEndpoint()
        val fact = DeliveryFact.create(
            factType = DeliveryFactType.READ,
            recordId = record.recordId,
            contentHash = record.contentHash,
            issuerNodeId = localNodeId,
            intendedRecipient = returnEndpoint,
            committedAt = clock.now(),
        )
        // No previous hop is given because the fact starts here; the fallback goes straight to the
        // return endpoint on its return layer, revision 0. The fact's work expires with its
        // record.
        val route = routeResolver.resolve(
            finalDestination = fact.intendedRecipient,
            previousHopNodeId = null,
            preferredLayer = returnEndpoint.returnLayer(),
        ) ?: SimpleV1RouteDecision(
            nextHop = fact.intendedRecipient,
            layer = returnEndpoint.returnLayer(),
            routeRevision = 0L,
        )
        return authority.createLocalFact(
            LocalFactCreateRequest(
                fact = fact,
                localNodeId = localNodeId,
                outboundWork = fact.newFactWork(
                    route = route,
                    now = clock.now(),
                    expiresAt = record.expiresAt,
                ),
            ),
        )
    }

    /**
     * Delegates to the authority; nothing is cached here.
     */
    suspend fun deliveryState(
        recordId: RecordId,
    ): UserVisibleDeliveryState? = authority.deliveryState(recordId)

    suspend fun recentRecords(limit: Int): List<SimpleV1Record> =
        authority.recentRecords(limit)

    suspend fun currentMissionForRescue(): MissionRevision? =
        authority.currentMissionForRescue(localNodeId)

    /**
     * Builds the UI snapshot of the rescue mission assigned to this node. Returns null when there
     * is none, it is terminal, its assignment record is missing or unparsable, or the assignment
     * has expired.
     */
    suspend fun activeMissionSnapshot(): PrototypeRescueMissionSnapshot? {
        val mission = authority.currentMissionForRescue(localNodeId) ?: return null
        if (mission.isTerminal) return null
        val assignmentRecord = authority.record(mission.assignmentRecordId) ?: return null
        // The parser is told to accept expired envelopes; expiry is checked just below, where an
        // assignment expiring exactly now already counts as expired.
        val assignment = PrototypeRescueMissionParser.parseEnvelope(
            serverRecordId = assignmentRecord.recordId.value,
            missionJson = assignmentRecord.canonicalPayload.copyBytes().toString(StandardCharsets.UTF_8),
            localNodeId = localNodeId.value,
            nowEpochMillis = clock.now().value,
            allowExpired = true,
        ) ?: return null
        if (assignment.expiresAtEpochMillis <= clock.now().value) return null
        // The shown status comes from the stored lifecycle, not from the assignment payload.
        return assignment.toSnapshot().copy(status = mission.lifecycleStatus.wireValue)
    }

    /**
     * Advances this node's rescue mission by enqueuing a MISSION_EVENT_V1 record to the server.
     * Returns null when there is no mission or MissionLifecycleProgression refuses the transition.
     */
    suspend fun advanceMissionLifecycle(
        status: PrototypeMissionLifecycleStatus,
    ): LocalRecordCreateResult? {
        val current = authority.currentMissionForRescue(localNodeId) ?: return null
        val target = status.toDomainStatus()
        if (!MissionLifecycleProgression.canAdvance(current.lifecycleStatus, target)) return null
        val now = clock.now()
        // The revision number is not bumped: the lifecycle change is recorded against the same
        // revision, and this copy is stored with the record as missionProjection.
        val revision = current.copy(
            lifecycleStatus = target,
            updatedAt = now,
        )
        // mission_id and revision are the fields missionRevisionRefFromPayload reads back; status
        // and occurred_at_epoch_ms are what relayedMissionEvent applies on nodes that relay the
        // event.
        val payload = buildJsonObject {
            put("contract", JsonPrimitive("MISSION_EVENT_V1"))
            put("mission_id", JsonPrimitive(current.missionId.value))
            put("revision", JsonPrimitive(current.revision))
            put("assignment_record_id", JsonPrimitive(current.assignmentRecordId.value))
            put("status", JsonPrimitive(target.wireValue))
            put("actor_node_id", JsonPrimitive(localNodeId.value))
            put("occurred_at_epoch_ms", JsonPrimitive(now.value))
            // True only for COMPLETED and CANCELLED.
            put(
                "manual_confirmation",
                JsonPrimitive(
                    target == MissionLifecycleStatus.COMPLETED ||
                        target == MissionLifecycleStatus.CANCELLED,
                ),
            )
        }
        // MISSION_STATUS goes to the server on URGENT_CONTROL with urgency 1, and the body passes
        // through the same trim and 49152-byte limit as any local record.
        return enqueueLocalRecord(
            kind = PrototypeRecordKind.MISSION_STATUS,
            body = payload.toString(),
            missionProjection = revision,
        )
    }

    /**
     * Pushes the current snapshot, or null when no mission is active, into the shared UI state.
     */
    suspend fun publishMissionProjection() {
        PrototypeMeshState.updateActiveRescueMission(activeMissionSnapshot())
    }

    /**
     * Marks inbound user messages from peerNodeId among the 100 records recentRecords returns, and
     * returns how many READ facts were stored. Any result other than Stored, including null for
     * records not addressed here, is not counted.
     */
    suspend fun markThreadRead(peerNodeId: NodeId): Int {
        return authority.recentRecords(MAX_UI_RECORDS).mapNotNull { record ->
            val destinationNode = (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
            if (
                record.originNodeId == peerNodeId &&
                destinationNode == localNodeId &&
                record.recordType in USER_MESSAGE_TYPES
            ) {
                markRead(record.recordId).takeIf { it is LocalFactCreateResult.Stored }
            } else {
                null
            }
        }.count()
    }

    suspend fun publishUiProjection(labelForNode: (NodeId) -> String) {
        // Only the 30 records recentRecords returns are considered, narrowed to user message types
        // sent or received by this node, then sorted oldest first with the record id breaking ties
        // between equal timestamps so the order is stable.
        val recentUserRecords = authority.recentRecords(PublishRecordLimit)
            .filter { record ->
                val destinationNode = (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
                record.recordType in USER_MESSAGE_TYPES &&
                    (record.originNodeId == localNodeId || destinationNode == localNodeId)
            }
            .sortedWith(
                compareBy<SimpleV1Record> { it.createdAt.value }
                    .thenBy { it.recordId },
            )

        // These counters cover outbound records only; SENT_TO_SERVER, DELIVERED and READ all count
        // as sent.
        var queued = 0
        var sentToServer = 0
        var failedCount = 0
        // Unread counts keyed by the sender's node id string, in first-seen order.
        val unread = linkedMapOf<String, Int>()
        val messages = recentUserRecords.map { record ->
            val outbound = record.originNodeId == localNodeId
            // For outbound records the peer is the destination node, null when sent to the server;
            // for inbound records it is the origin.
            val canonicalNodePeer = if (outbound) {
                (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
            } else {
                record.originNodeId
            }
            // One authority lookup per record in the window.
            val deliveryState = authority.deliveryState(record.recordId)
            if (outbound) {
                when (deliveryState) {
                    UserVisibleDeliveryState.SENDING -> queued++
                    UserVisibleDeliveryState.SENT_TO_SERVER,
                    UserVisibleDeliveryState.DELIVERED,
                    UserVisibleDeliveryState.READ,
                    -> sentToServer++
                    UserVisibleDeliveryState.FAILED -> failedCount++
                    null -> Unit
                }
            } else if (deliveryState != UserVisibleDeliveryState.READ && canonicalNodePeer != null) {
                // An inbound record counts as unread unless its state is READ, so a record with no
                // state counts too.
                unread[canonicalNodePeer.value] = (unread[canonicalNodePeer.value] ?: 0) + 1
            }
            // Server-bound records and bulletins are labelled server; otherwise labelForNode names
            // the peer. A delivery state is shown only for outbound records.
            PrototypeMessageSnapshot(
                direction = if (outbound) {
                    PrototypeMessageDirection.OUTBOUND
                } else {
                    PrototypeMessageDirection.INBOUND
                },
                peerLabel = when {
                    record.finalDestination == OperationalEndpoint.Server -> "server"
                    record.recordType == RecordType.BULLETIN -> "server"
                    canonicalNodePeer != null -> labelForNode(canonicalNodePeer)
                    else -> "mesh"
                },
                body = record.canonicalPayload.copyBytes().toString(StandardCharsets.UTF_8),
                atEpochMillis = record.createdAt.value,
                kind = record.recordType.wireValue,
                deliveryState = if (outbound) deliveryState?.toUiCode() else null,
                peerNodeId = canonicalNodePeer?.value,
            )
        }
        // The message list is replaced wholesale each call, so the UI shows only this window.
        PrototypeMeshState.replaceMessages(messages)
        PrototypeMeshState.updateUnreadTextCounts(unread)
        // receivedCount counts every inbound record in the window, whether read or not.
        PrototypeMeshState.updateOperationsSummary {
            it.copy(
                queuedCount = queued,
                sentCount = sentToServer,
                receivedCount = recentUserRecords.count { it.originNodeId != localNodeId },
                failedCount = failedCount,
            )
        }
    }

    /**
     * PublishRecordLimit is the window size used by publishUiProjection.
     */
    private companion object {
        private const val PublishRecordLimit = 30
    }

    /** Validate and persist an inbound record before its acknowledgement can be returned. */
    private suspend fun commitInboundRecord(
        data: SimpleV1DataFrame,
        record: SimpleV1Record,
        previousHopNodeId: NodeId,
    ): SimpleV1InboundCommit {
        // Presence records are recognised by their record id; a payload the codec cannot decode
        // rejects the whole frame.
        val presencePulse = if (SimpleV1PresencePulseCodec.isPresenceRecord(record.recordId)) {
            val decoded = runCatching {
                SimpleV1PresencePulseCodec.decode(record.canonicalPayload.copyBytes())
            }.getOrElse {
                return SimpleV1InboundCommit.Rejected(
                    "presence_pulse_invalid",
                )
            }
            // A presence pulse must describe its own origin, target the server and stay within the hop limit.
            if (
                decoded.destinationNodeId != record.originNodeId ||
                record.finalDestination != OperationalEndpoint.Server ||
                record.recordType != RecordType.PROFILE ||
                record.expiresAt != decoded.expiresAt ||
                data.transfer.hopCount !in 0 until PRESENCE_MAX_HOPS
            ) {
                // Besides the checks named above, the record's expiry must equal the pulse's, and
                // the frame's hop count must be 0 to 62, since PRESENCE_MAX_HOPS is 63.
                return SimpleV1InboundCommit.Rejected("presence_record_mismatch")
            }
            decoded
        } else {
            null
        }
        // Terminal means addressed to this node; server-addressed records and records for other
        // nodes are relayed.
        val locallyTerminal = (record.finalDestination as? OperationalEndpoint.Node)
            ?.nodeId == localNodeId
        // A mission assignment is parsed only when this node is its destination, as the local
        // rescuer. A mission event is applied whatever its destination, but only when this node
        // holds the same revision.
        val committedMission = if (locallyTerminal && record.recordType == RecordType.MISSION) {
            toMissionRevision(record)
        } else if (record.recordType == RecordType.MISSION_EVENT) {
            relayedMissionEvent(record)
        } else {
            null
        }
        // Mission records must yield a revision reference, from the parsed projection or from the
        // payload fields; otherwise the frame is rejected before anything is stored.
        val missionRevision = when (record.recordType) {
            RecordType.MISSION, RecordType.MISSION_EVENT -> committedMission
                ?.let { MissionRevisionRef(it.missionId, it.revision) }
                ?: missionRevisionRefFromPayload(record)
                ?: return SimpleV1InboundCommit.Rejected(
                    "mission record does not contain a valid revision reference",
                )
            else -> null
        }
        val continuationWork = if (locallyTerminal) {
            null
        } else {
            // The relay keeps the layer the record arrived on; a fallback route also keeps the
            // sender's route revision.
            val preferredLayer = data.transfer.layer.toDomainLayer()
            val route = routeResolver.resolve(record.finalDestination, previousHopNodeId, preferredLayer)
                ?: SimpleV1RouteDecision(
                    nextHop = record.finalDestination,
                    layer = preferredLayer,
                    routeRevision = data.transfer.routeRevision,
                )
            // When the only way on is back to the sender, the frame is rejected rather than
            // bounced.
            if ((route.nextHop as? OperationalEndpoint.Node)?.nodeId == previousHopNodeId) {
                return SimpleV1InboundCommit.Rejected("route would immediately loop to previous hop")
            }
            // The relay work's hop count is one more than the frame's, so it grows at every relay.
            record.newRecordWork(
                localNodeId = localNodeId,
                route = route,
                missionRevision = missionRevision,
                now = clock.now(),
                urgency = if (preferredLayer == MessageLayer.URGENT_CONTROL) 1 else 0,
                hopCount = data.transfer.hopCount + 1,
            )
        }
        val inbound = ReceiverRecordCommitRequest(
            record = record,
            receivingNodeId = localNodeId,
            previousHopNodeId = previousHopNodeId,
            relayWork = continuationWork,
            missionRevisionRef = missionRevision,
            missionProjection = committedMission,
        )
        // Quarantine becomes a rejection carrying the authority's reason code.
        val durable = when (val committed = authority.commitInboundRecord(inbound)) {
            is ReceiverRecordCommitResult.Committed -> committed
            is ReceiverRecordCommitResult.Quarantined -> {
                return SimpleV1InboundCommit.Rejected(committed.reasonCode)
            }
        }

        // The observer is told only after the durable commit; the frame's hop count is passed as
        // the child's distance.
        presencePulse?.let {
            presencePulseObserver?.observe(
                pulse = it,
                previousHopNodeId = previousHopNodeId,
                childDistanceToDestination = data.transfer.hopCount,
                now = clock.now().value,
            )
        }

        // A terminal record also queues an end-to-end DESTINATION_STORED fact toward its semantic
        // return endpoint. If creating it is rejected, the frame is answered with a rejection
        // although the record above is already committed; a null result, when that endpoint is the
        // previous hop, passes.
        if (locallyTerminal) {
            val returnFact = createEndToEndDestinationFact(
                record = record,
                previousHopNodeId = previousHopNodeId,
                missionRevision = missionRevision,
            )
            if (returnFact is LocalFactCreateResult.Rejected) {
                return SimpleV1InboundCommit.Rejected("return_fact_${returnFact.reason.name}")
            }
        }

        // The acknowledgement frame carries the fact returned by the durable commit.
        val acknowledgement = SimpleV1Acknowledgements.forCommittedRecord(
            data = data,
            committedFact = SimpleV1DeliveryFact.fromDomain(durable.acknowledgement),
        )
        return SimpleV1InboundCommit.RecordCommitted(
            record = record,
            acknowledgementFact = durable.acknowledgement,
            acknowledgementFrame = acknowledgement,
            missionRevision = durable.missionProjection,
            wasReplay = durable.recordWasReplay,
        )
    }

  /**
   * Commits a delivery fact received from a peer. A fact for another endpoint gets relay work
   * routed on with the sender as previous hop; that work needs the parent record's expiry, so a
   * fact whose record is not stored here is rejected.
   */
  private suspend fun commitInboundFact(data: SimpleV1DataFrame, fact: DeliveryFact): SimpleV1InboundCommit {
      // Facts addressed to this node are committed without relay work.
      val workRequest =
        if ((fact.intendedRecipient as? OperationalEndpoint.Node)?.nodeId == localNodeId) {
          null
        } else {
          val returnLayer = fact.intendedRecipient.returnLayer()
          val sender = NodeId(data.senderNodeId)
          // The fallback route goes straight to the recipient and keeps the frame's route
          // revision.
          val route = routeResolver.resolve(fact.intendedRecipient, sender, returnLayer)
            ?: SimpleV1RouteDecision(
              fact.intendedRecipient,
              returnLayer,
              data.transfer.routeRevision,
            )
          val nextHopNodeId = (route.nextHop as? OperationalEndpoint.Node)?.nodeId
          // A route leading straight back to the sender is refused.
          if (nextHopNodeId != null && nextHopNodeId == sender) {
            return SimpleV1InboundCommit.Rejected("fact route would immediately loop to previous hop")
          }
          val parent = authority.record(fact.recordId)
            ?: return SimpleV1InboundCommit.Rejected("fact parent record is missing")
          // The hop count grows by one on each relay, as for records.
          fact.newFactWork(
            route,
            clock.now(),
            parent.expiresAt,
            data.transfer.hopCount + 1,
          )
        }

      val request = ReceiverFactCommitRequest(fact, localNodeId, NodeId(data.senderNodeId), workRequest)
      // Replays are committed and acknowledged like first deliveries, with wasReplay set; a
      // rejection's enum name becomes the reason code.
      return when (val result = authority.commitInboundFact(request)) {
        is InboundFactCommitResult.Committed ->
          SimpleV1InboundCommit.FactCommitted(
            result.storedFact,
            SimpleV1Acknowledgements.forCommittedDeliveryFact(data),
            result.wasReplay,
          )
        is InboundFactCommitResult.Rejected ->
          SimpleV1InboundCommit.Rejected(result.reason.name)
      }
    }

  /**
   * Queues the end-to-end DESTINATION_STORED fact for a record that reached its final destination
   * here. Returns null without storing anything when the semantic return endpoint is the node the
   * record just arrived from.
   */
  private suspend fun createEndToEndDestinationFact(
    record: SimpleV1Record,
    previousHopNodeId: NodeId,
    missionRevision: MissionRevisionRef?,
  ): LocalFactCreateResult? {
    val semanticEndpoint = record.semanticReturnEndpoint()
    if ((semanticEndpoint as? OperationalEndpoint.Node)?.nodeId == previousHopNodeId) {
      return null
    }
    val destinationFact = DeliveryFact.create(
      factType = DeliveryFactType.DESTINATION_STORED,
      recordId = record.recordId,
      contentHash = record.contentHash,
      issuerNodeId = localNodeId,
      intendedRecipient = semanticEndpoint,
      missionRevision = missionRevision,
      committedAt = clock.now(),
    )
    // The first hop is the node the record came from, with route revision 0, so the fact starts
    // back along the record's path without asking the route resolver.
    val firstHopRoute = SimpleV1RouteDecision(
      nextHop = OperationalEndpoint.Node(previousHopNodeId),
      layer = semanticEndpoint.returnLayer(),
      routeRevision = 0,
    )
    // The fact's work expires with the record; a fact carrying a mission revision gets urgency 1
    // in newFactWork.
    return authority.createLocalFact(
      LocalFactCreateRequest(
        fact = destinationFact,
        localNodeId = localNodeId,
        outboundWork = destinationFact.newFactWork(
          firstHopRoute,
          clock.now(),
          record.expiresAt,
        ),
      ),
    )
  }

  /**
   * Loads the stored subject of the work in wire form; null when the record or fact is gone, which
   * prepareTransfers treats as skip.
   */
  private suspend fun loadWireSubject(work: OutboundWork): SimpleV1DataSubject? =
    when (val subject = work.subject) {
      is OutboundSubject.Record -> authority.record(subject.recordId)?.let(SimpleV1WireRecord.Companion::fromDomain)
      is OutboundSubject.Fact -> authority.deliveryFact(subject.receiptId)?.let(SimpleV1DeliveryFact.Companion::fromDomain)
    }

  /**
   * Parses a mission assignment into an ASSIGNED revision as seen by rescuerNodeId, which defaults
   * to this node; a relaying gateway passes the record's destination instead. Expired envelopes
   * are accepted, and an unparsable one yields null.
   */
  private fun toMissionRevision(record: SimpleV1Record, rescuerNodeId: NodeId = localNodeId): MissionRevision? {
    val envelope = PrototypeRescueMissionParser.parseEnvelope(
      serverRecordId = record.recordId.value,
      missionJson = String(record.canonicalPayload.copyBytes(), StandardCharsets.UTF_8),
      localNodeId = rescuerNodeId.value,
      nowEpochMillis = clock.now().value,
      allowExpired = true,
    ) ?: return null
    // updatedAt is the envelope's issue time and assignmentRecordId is this record, which
    // activeMissionSnapshot later loads back.
    return MissionRevision(
      missionId = MissionId(envelope.missionId),
      revision = envelope.revision,
      assignmentRecordId = record.recordId,
      helpNodeId = NodeId(envelope.victimNodeId),
      rescueNodeId = NodeId(envelope.rescuerNodeId),
      lastKnownHelpLocation = GeoFix(
        latitude = envelope.targetLatitude,
        longitude = envelope.targetLongitude,
        accuracyMeters = envelope.targetAccuracyMeters,
        observedAt = EpochMillis(envelope.targetFixAtEpochMillis),
      ),
      lifecycleStatus = MissionLifecycleStatus.ASSIGNED,
      updatedAt = EpochMillis(envelope.issuedAtEpochMillis),
    )
  }

  /** A relayed lifecycle event applied to the mission revision this node holds, if it holds it. */
  private suspend fun relayedMissionEvent(record: SimpleV1Record): MissionRevision? {
    // Only a held mission with exactly the referenced revision is updated; any other revision
    // yields null.
    val ref = missionRevisionRefFromPayload(record) ?: return null
    val current = authority.currentMissionRevision(ref.missionId)?.takeIf { it.revision == ref.revision } ?: return null
    // An unknown or missing status makes first throw, and a missing or non-numeric
    // occurred_at_epoch_ms makes getValue or long throw; runCatching turns either into null.
    return runCatching {
      val event = Json.parseToJsonElement(String(record.canonicalPayload.copyBytes(), StandardCharsets.UTF_8)).jsonObject
      current.copy(
        lifecycleStatus = MissionLifecycleStatus.entries.first { it.wireValue == event["status"]?.jsonPrimitive?.content },
        updatedAt = EpochMillis(event.getValue("occurred_at_epoch_ms").jsonPrimitive.long),
      )
    }.getOrNull()
  }

  /**
   * Reads mission_id and revision from a JSON object payload. Example:
   * {"mission_id":"m1","revision":3} gives MissionRevisionRef(m1, 3), while a non-JSON payload, a
   * JSON array or a missing field gives null.
   */
  private fun missionRevisionRefFromPayload(record: SimpleV1Record): MissionRevisionRef? =
    runCatching {
      val json = Json { ignoreUnknownKeys = true }
      val obj = json.parseToJsonElement(String(record.canonicalPayload.copyBytes(), StandardCharsets.UTF_8)).jsonObject
      val id = obj["mission_id"]?.jsonPrimitive?.contentOrNull
      val rev = obj["revision"]?.jsonPrimitive?.intOrNull
      if (id != null && rev != null) {
        MissionRevisionRef(MissionId(id), rev)
      } else {
        null
      }
    }.getOrNull()
}

/**
 * Window of recent records scanned by markThreadRead.
 */
private const val MAX_UI_RECORDS = 100
/**
 * Hop limit stamped on locally created user records.
 */
private const val MAX_HOPS = 64
private const val MAX_OPERATIONAL_PAYLOAD_BYTES = 48 * 1024
/**
 * Piggyback caps used by prepareTransfers: at most 4 items and 32768 bytes per batch.
 */
private const val MAX_PIGGYBACK_RECORDS = 4
private const val MAX_PIGGYBACK_BYTES = 32 * 1024
/**
 * How many facts of a record reconcilePendingRoutes searches for this node's own RELAY_STORED
 * fact.
 */
private const val MAX_FACTS_FOR_ROUTE_RECONCILIATION = 64
/**
 * Equals 2,592,000,000 ms.
 */
private const val DEFAULT_RECORD_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L
/**
 * Applied with String.take, so the limit counts characters.
 */
private const val MAX_FAILURE_CODE_BYTES = 128

/**
 * Record types shown as messages in the UI and marked read by markThreadRead.
 */
internal val USER_MESSAGE_TYPES = setOf(
    RecordType.DIRECT_MESSAGE,
    RecordType.COMMAND,
    RecordType.BULLETIN,
)

/**
 * When one of these types is addressed to a node, its return facts go to the server instead of the
 * origin.
 */
private val SERVER_ORIGIN_RECORD_TYPES = setOf(
    RecordType.COMMAND,
    RecordType.BULLETIN,
    RecordType.MISSION,
)

/**
 * The server's node identity: issuer of SERVER_ACCEPTED facts and previous hop for records pulled
 * from the server.
 */
internal val SIMPLE_V1_SERVER_NODE_ID = NodeId("SERVER")

/**
 * Only TEXT and MISSION_ASSIGNMENT go to a peer node and need targetPeerNodeId; every other kind
 * goes to the server and ignores it.
 */
private fun PrototypeRecordKind.finalDestination(targetPeerNodeId: NodeId?): OperationalEndpoint =
    when (this) {
        PrototypeRecordKind.TEXT,
        PrototypeRecordKind.MISSION_ASSIGNMENT,
        -> OperationalEndpoint.Node(
            requireNotNull(targetPeerNodeId) {
                "${name.lowercase(Locale.ROOT)} requires a target node"
            },
        )
        PrototypeRecordKind.SERVER_TEXT,
        PrototypeRecordKind.MISSION_STATUS,
        PrototypeRecordKind.SERVER_RECEIPT,
        PrototypeRecordKind.SOS,
        PrototypeRecordKind.RESOURCE,
        -> OperationalEndpoint.Server
    }

/**
 * Exhaustive when, so every kind must have a record type here.
 */
internal fun PrototypeRecordKind.toDomainRecordType(): RecordType =
    when (this) {
        PrototypeRecordKind.TEXT -> RecordType.DIRECT_MESSAGE
        PrototypeRecordKind.MISSION_ASSIGNMENT -> RecordType.MISSION
        PrototypeRecordKind.SERVER_TEXT -> RecordType.COMMAND
        PrototypeRecordKind.MISSION_STATUS -> RecordType.MISSION_EVENT
        PrototypeRecordKind.SERVER_RECEIPT -> RecordType.RECEIPT
        PrototypeRecordKind.SOS -> RecordType.SOS
        PrototypeRecordKind.RESOURCE -> RecordType.RESOURCE
    }

/**
 * Examples: MISSION_STATUS to the server gives URGENT_CONTROL, SOS to the server gives
 * NODE_SERVER, TEXT to a node gives DIRECT.
 */
internal fun PrototypeRecordKind.preferredLayer(
    destination: OperationalEndpoint,
): MessageLayer = when {
    this == PrototypeRecordKind.MISSION_ASSIGNMENT ||
        this == PrototypeRecordKind.MISSION_STATUS ->
        MessageLayer.URGENT_CONTROL
    destination == OperationalEndpoint.Server -> MessageLayer.NODE_SERVER
    else -> MessageLayer.DIRECT
}

/**
 * Builds pending work for a record: the expected acknowledgement receipt follows from the chosen
 * next hop, the final destination and expiry come from the record, and the queue time is now.
 * hopCount is 0 for work created here and frame hop plus one for relays.
 */
private fun SimpleV1Record.newRecordWork(
    localNodeId: NodeId,
    route: SimpleV1RouteDecision,
    missionRevision: MissionRevisionRef?,
    now: EpochMillis,
    urgency: Int,
    hopCount: Int = 0,
): OutboundWork {
    val expectedFactId = expectedRecordReceipt(
        record = this,
        localNodeId = localNodeId,
        nextHop = route.nextHop,
        missionRevision = missionRevision,
    )
    return OutboundWork.pending(
        subject = OutboundSubject.Record(recordId),
        expectedAcknowledgementReceiptId = expectedFactId,
        nextHop = route.nextHop,
        finalDestination = finalDestination,
        messageLayer = route.layer,
        urgency = urgency,
        routeRevision = route.routeRevision,
        hopCount = hopCount,
        firstQueuedAt = now,
        expiresAt = expiresAt,
    )
}

/**
 * Works out which receipt should acknowledge a hop. Sending to a node expects that node to issue a
 * fact addressed to this node: DESTINATION_STORED when it is the final destination, RELAY_STORED
 * otherwise. Sending to the server expects SERVER_ACCEPTED from SERVER addressed to the record's
 * origin, even when this node is only a gateway.
 */
private fun expectedRecordReceipt(
    record: SimpleV1Record,
    localNodeId: NodeId,
    nextHop: OperationalEndpoint,
    missionRevision: MissionRevisionRef?,
): ReceiptId = when (nextHop) {
    is OperationalEndpoint.Node -> DeliveryFact.deterministicReceiptId(
        factType = if (record.finalDestination == nextHop) {
            DeliveryFactType.DESTINATION_STORED
        } else {
            DeliveryFactType.RELAY_STORED
        },
        recordId = record.recordId,
        contentHash = record.contentHash,
        issuerNodeId = nextHop.nodeId,
        intendedRecipient = OperationalEndpoint.Node(localNodeId),
        missionRevision = missionRevision,
    )
    OperationalEndpoint.Server -> DeliveryFact.deterministicReceiptId(
        factType = DeliveryFactType.SERVER_ACCEPTED,
        recordId = record.recordId,
        contentHash = record.contentHash,
        issuerNodeId = SIMPLE_V1_SERVER_NODE_ID,
        intendedRecipient = OperationalEndpoint.Node(record.originNodeId),
        missionRevision = missionRevision,
    )
}

/**
 * Pending work carrying a fact: the fact's own receipt id is both subject and expected
 * acknowledgement, its intended recipient is the final destination, and urgency is 1 when it names
 * a mission revision.
 */
private fun DeliveryFact.newFactWork(
    route: SimpleV1RouteDecision,
    now: EpochMillis,
    expiresAt: EpochMillis,
    hopCount: Int = 0,
): OutboundWork = OutboundWork.pending(
    subject = OutboundSubject.Fact(receiptId),
    expectedAcknowledgementReceiptId = receiptId,
    nextHop = route.nextHop,
    finalDestination = intendedRecipient,
    messageLayer = route.layer,
    urgency = if (missionRevision != null) 1 else 0,
    routeRevision = route.routeRevision,
    hopCount = hopCount,
    firstQueuedAt = now,
    expiresAt = expiresAt,
)

/**
 * Example: a DIRECT_MESSAGE from node A returns facts to Node(A); a BULLETIN delivered to node B
 * returns them to the server; a server-addressed record of any type returns to its origin.
 */
internal fun SimpleV1Record.semanticReturnEndpoint(): OperationalEndpoint =
    when {
        finalDestination is OperationalEndpoint.Node &&
            recordType in SERVER_ORIGIN_RECORD_TYPES ->
            OperationalEndpoint.Server
        else ->
            OperationalEndpoint.Node(originNodeId)
    }

/**
 * Return traffic to the server rides NODE_SERVER; return traffic to a node rides PASSIVE.
 */
internal fun OperationalEndpoint.returnLayer(): MessageLayer = when (this) {
    OperationalEndpoint.Server -> MessageLayer.NODE_SERVER
    is OperationalEndpoint.Node -> MessageLayer.PASSIVE
}

/**
 * No UI status maps to ASSIGNED, so a mission cannot be moved back to it from here.
 */
internal fun PrototypeMissionLifecycleStatus.toDomainStatus(): MissionLifecycleStatus =
    when (this) {
        PrototypeMissionLifecycleStatus.ACCEPTED -> MissionLifecycleStatus.ACCEPTED
        PrototypeMissionLifecycleStatus.DECLINED -> MissionLifecycleStatus.DECLINED
        PrototypeMissionLifecycleStatus.EN_ROUTE -> MissionLifecycleStatus.EN_ROUTE
        PrototypeMissionLifecycleStatus.ARRIVED_AREA -> MissionLifecycleStatus.ARRIVED_AREA
        PrototypeMissionLifecycleStatus.CONTACT_CONFIRMED ->
            MissionLifecycleStatus.CONTACT_CONFIRMED
        PrototypeMissionLifecycleStatus.COMPLETED -> MissionLifecycleStatus.COMPLETED
        PrototypeMissionLifecycleStatus.CANCELLED -> MissionLifecycleStatus.CANCELLED
    }

/**
 * FIELD_TEST has no routing layer and throws IllegalStateException, so only operational work may
 * reach this.
 */
internal fun MessageLayer.toRoutingLayer(): RoutingMessageLayer = when (this) {
    MessageLayer.URGENT_CONTROL -> RoutingMessageLayer.U
    MessageLayer.NODE_SERVER -> RoutingMessageLayer.N
    MessageLayer.PASSIVE -> RoutingMessageLayer.P
    MessageLayer.DIRECT -> RoutingMessageLayer.D
    MessageLayer.FIELD_TEST ->
        error("Field Test is outside the operational arbiter")
}

/**
 * Goes through toRoutingLayer, so FIELD_TEST throws here as well.
 */
internal fun MessageLayer.toWireLayer(): SimpleV1MessageLayer =
    when (toRoutingLayer()) {
        RoutingMessageLayer.U -> SimpleV1MessageLayer.U
        RoutingMessageLayer.N -> SimpleV1MessageLayer.N
        RoutingMessageLayer.P -> SimpleV1MessageLayer.P
        RoutingMessageLayer.D -> SimpleV1MessageLayer.D
    }

/**
 * Inverse of toWireLayer for the four operational layers.
 */
internal fun SimpleV1MessageLayer.toDomainLayer(): MessageLayer = when (this) {
    SimpleV1MessageLayer.U -> MessageLayer.URGENT_CONTROL
    SimpleV1MessageLayer.N -> MessageLayer.NODE_SERVER
    SimpleV1MessageLayer.P -> MessageLayer.PASSIVE
    SimpleV1MessageLayer.D -> MessageLayer.DIRECT
}

/**
 * Smaller numbers come first: U 0, N 1, P 2, D 3. prepareTransfers piggybacks work whose number
 * exceeds the selected layer's.
 */
internal val RoutingMessageLayer.priority: Int
    get() = when (this) {
        RoutingMessageLayer.U -> 0
        RoutingMessageLayer.N -> 1
        RoutingMessageLayer.P -> 2
        RoutingMessageLayer.D -> 3
    }

/**
 * Fingerprints a set of work items as a non-negative Long. Sorting by work id makes the result
 * independent of input order; each item contributes its id, attempt count, route revision and next
 * eligibility time, so any retry, rebind or reschedule changes it. An empty set gives 0.
 */
internal fun workRevision(work: Collection<OutboundWork>): Long {
    if (work.isEmpty()) return 0L
    val payload = work.sortedBy { it.workId.value }.joinToString("|") {
        "${it.workId.value}:${it.attemptCount}:${it.routeRevision}:${it.nextEligibleAt.value}"
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    var value = 0L
    // The first eight digest bytes are packed big-endian; masking with Long.MAX_VALUE clears the
    // sign bit, so a digest starting with byte 0x80 still yields a non-negative value.
    repeat(8) { index -> value = (value shl 8) or (digest[index].toLong() and 0xFF) }
    return value and Long.MAX_VALUE
}

/**
 * Adds a positive delta, saturating at Long.MAX_VALUE. Example: Long.MAX_VALUE - 10 plus 30 gives
 * Long.MAX_VALUE; a zero or negative delta throws.
 */
private fun EpochMillis.plusBounded(deltaMillis: Long): EpochMillis {
    require(deltaMillis > 0)
    return EpochMillis(if (value > Long.MAX_VALUE - deltaMillis) Long.MAX_VALUE else value + deltaMillis)
}

/**
 * Each UI code is the constant's name spelled out as a literal, so renaming a constant does not
 * change the code.
 */
internal fun UserVisibleDeliveryState.toUiCode(): String = when (this) {
    UserVisibleDeliveryState.SENDING -> "SENDING"
    UserVisibleDeliveryState.FAILED -> "FAILED"
    UserVisibleDeliveryState.SENT_TO_SERVER -> "SENT_TO_SERVER"
    UserVisibleDeliveryState.DELIVERED -> "DELIVERED"
    UserVisibleDeliveryState.READ -> "READ"
}

/**
 * Inbound presence frames must carry a hop count of 0 to 62.
 */
private const val PRESENCE_MAX_HOPS = 63

/**
 * Upper bound on ready work read per query.
 */
private const val MAX_READY_WORK = 1_000

/**
 * Width of one waitBucket step in selectRadioDemand.
 */
private const val WAIT_BUCKET_MILLIS = 30_000L

/**
 * Queue age from which ready work is marked overdue for the arbiter.
 */
private const val OVERDUE_AFTER_MILLIS = 90_000L

private const val MAX_VISIBLE_RECORDS = 30
