package com.alvora.c2r.platform

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.core.routing.MessageLayer as RoutingMessageLayer
import com.alvora.c2r.runtime.simplev1.SimpleV1MessageLayer

import java.security.MessageDigest
import java.util.Locale

private const val MAX_UI_RECORDS = 100
private const val MAX_HOPS = 64
/**
 * 48 × 1024 = 49,152 bytes.
 */
private const val MAX_OPERATIONAL_PAYLOAD_BYTES = 48 * 1024
private const val MAX_PIGGYBACK_RECORDS = 4
private const val MAX_PIGGYBACK_BYTES = 32 * 1024
private const val MAX_FACTS_FOR_ROUTE_RECONCILIATION = 64
/**
 * 30 days = 2,592,000,000 ms.
 */
private const val DEFAULT_RECORD_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L
private const val MAX_FAILURE_CODE_BYTES = 128

internal val USER_MESSAGE_TYPES = setOf(
    RecordType.DIRECT_MESSAGE,
    RecordType.COMMAND,
    RecordType.BULLETIN,
)

private val SERVER_ORIGIN_RECORD_TYPES = setOf(
    RecordType.COMMAND,
    RecordType.BULLETIN,
    RecordType.MISSION,
)

internal val SIMPLE_V1_SERVER_NODE_ID = NodeId("SERVER")

/**
 * TEXT and MISSION_ASSIGNMENT throw IllegalArgumentException when no target node is given. Every
 * other kind goes to the server.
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

internal fun PrototypeRecordKind.preferredLayer(
    destination: OperationalEndpoint,
): MessageLayer = when {
    // Mission kinds always use urgent control, whatever the destination.
    this == PrototypeRecordKind.MISSION_ASSIGNMENT ||
        this == PrototypeRecordKind.MISSION_STATUS ->
        MessageLayer.URGENT_CONTROL
    destination == OperationalEndpoint.Server -> MessageLayer.NODE_SERVER
    else -> MessageLayer.DIRECT
}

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
        expectedFactId = expectedFactId,
        nextHop = route.nextHop,
        finalDestination = finalDestination,
        layer = route.layer,
        urgency = urgency,
        routeRevision = route.routeRevision,
        hopCount = hopCount,
        createdAt = now,
        expiresAt = expiresAt,
    )
}

/**
 * Receipt id the next hop is expected to return for this record. The next hop is the fact's origin
 * and the local node its recipient.
 */
private fun expectedRecordReceipt(
    record: SimpleV1Record,
    localNodeId: NodeId,
    nextHop: OperationalEndpoint,
    missionRevision: MissionRevisionRef?,
): String = when (nextHop) {
    is OperationalEndpoint.Node -> DeliveryFact.deterministicReceiptId(
        factType = if (record.finalDestination == nextHop) {
            // The next hop is the final destination, so it stores rather than relays.
            DeliveryFactType.DESTINATION_STORED
        } else {
            DeliveryFactType.RELAY_STORED
        },
        recordId = record.recordId,
        contentHash = record.contentHash,
        originNodeId = nextHop.nodeId,
        intendedRecipient = OperationalEndpoint.Node(localNodeId),
        missionRevision = missionRevision,
    )
    // The server's acceptance is addressed to the record's origin node, not necessarily the local
    // node.
    OperationalEndpoint.Server -> DeliveryFact.deterministicReceiptId(
        factType = DeliveryFactType.SERVER_ACCEPTED,
        recordId = record.recordId,
        contentHash = record.contentHash,
        originNodeId = SIMPLE_V1_SERVER_NODE_ID,
        intendedRecipient = OperationalEndpoint.Node(record.originNodeId),
        missionRevision = missionRevision,
    )
}

/**
 * The work's subject and the fact it waits for are the same receipt id. Facts tied to a mission
 * revision get urgency 1, all others 0.
 */
private fun DeliveryFact.newFactWork(
    route: SimpleV1RouteDecision,
    now: EpochMillis,
    expiresAt: EpochMillis,
    hopCount: Int = 0,
): OutboundWork = OutboundWork.pending(
    subject = OutboundSubject.Fact(receiptId),
    expectedFactId = receiptId,
    nextHop = route.nextHop,
    finalDestination = intendedRecipient,
    layer = route.layer,
    urgency = if (missionRevision != null) 1 else 0,
    routeRevision = route.routeRevision,
    hopCount = hopCount,
    createdAt = now,
    expiresAt = expiresAt,
)

/**
 * Node-addressed records of server-origin types answer back to the server. All others answer to
 * their origin node.
 */
internal fun SimpleV1Record.semanticReturnEndpoint(): OperationalEndpoint =
    when {
        finalDestination is OperationalEndpoint.Node &&
            recordType in SERVER_ORIGIN_RECORD_TYPES ->
            OperationalEndpoint.Server
        else ->
            OperationalEndpoint.Node(originNodeId)
    }

internal fun OperationalEndpoint.returnLayer(): MessageLayer = when (this) {
    OperationalEndpoint.Server -> MessageLayer.NODE_SERVER
    is OperationalEndpoint.Node -> MessageLayer.PASSIVE
}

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

internal fun MessageLayer.toRoutingLayer(): RoutingMessageLayer = when (this) {
    MessageLayer.URGENT_CONTROL -> RoutingMessageLayer.U
    MessageLayer.NODE_SERVER -> RoutingMessageLayer.N
    MessageLayer.PASSIVE -> RoutingMessageLayer.P
    MessageLayer.DIRECT -> RoutingMessageLayer.D
    // FIELD_TEST has no routing layer and throws IllegalStateException.
    MessageLayer.FIELD_TEST ->
        error("Field Test is outside the operational arbiter")
}

/**
 * Goes through the routing layer, so FIELD_TEST also throws here.
 */
internal fun MessageLayer.toWireLayer(): SimpleV1MessageLayer =
    when (toRoutingLayer()) {
        RoutingMessageLayer.U -> SimpleV1MessageLayer.U
        RoutingMessageLayer.N -> SimpleV1MessageLayer.N
        RoutingMessageLayer.P -> SimpleV1MessageLayer.P
        RoutingMessageLayer.D -> SimpleV1MessageLayer.D
    }

internal fun SimpleV1MessageLayer.toDomainLayer(): MessageLayer = when (this) {
    SimpleV1MessageLayer.U -> MessageLayer.URGENT_CONTROL
    SimpleV1MessageLayer.N -> MessageLayer.NODE_SERVER
    SimpleV1MessageLayer.P -> MessageLayer.PASSIVE
    SimpleV1MessageLayer.D -> MessageLayer.DIRECT
}

/**
 * Values rise from U (0) to D (3).
 */
internal val RoutingMessageLayer.priority: Int
    get() = when (this) {
        RoutingMessageLayer.U -> 0
        RoutingMessageLayer.N -> 1
        RoutingMessageLayer.P -> 2
        RoutingMessageLayer.D -> 3
    }

/**
 * Order-independent fingerprint of the work set. Only the id, attempt count, route revision and
 * next eligible time feed it, so any other change to the work leaves it the same. An empty set
 * gives 0.
 */
internal fun workRevision(work: Collection<OutboundWork>): Long {
    if (work.isEmpty()) return 0L
    // Sorting by work id means the same set in any order hashes alike.
    val payload = work.sortedBy { it.workId.value }.joinToString("|") {
        "${it.workId.value}:${it.attemptCount}:${it.routeRevision}:${it.nextEligibleAt.value}"
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    var value = 0L
    // Folds the first 8 digest bytes big-endian into one Long. Masking each byte with 0xFF stops
    // sign extension.
    repeat(8) { index -> value = (value shl 8) or (digest[index].toLong() and 0xFF) }
    // Clears the sign bit so the result is never negative.
    return value and Long.MAX_VALUE
}

/**
 * Saturating add. For example, Long.MAX_VALUE - 10 plus 30 gives Long.MAX_VALUE rather than
 * wrapping negative. A zero or negative delta fails require.
 */
private fun EpochMillis.plusBounded(deltaMillis: Long): EpochMillis {
    require(deltaMillis > 0)
    return EpochMillis(if (value > Long.MAX_VALUE - deltaMillis) Long.MAX_VALUE else value + deltaMillis)
}

internal fun UserVisibleDeliveryState.toUiCode(): String = when (this) {
    UserVisibleDeliveryState.SENDING -> "SENDING"
    UserVisibleDeliveryState.FAILED -> "FAILED"
    UserVisibleDeliveryState.SENT_TO_SERVER -> "SENT_TO_SERVER"
    UserVisibleDeliveryState.DELIVERED -> "DELIVERED"
    UserVisibleDeliveryState.READ -> "READ"
}

private const val PRESENCE_MAX_HOPS = 63

private const val MAX_READY_WORK = 1_000

private const val WAIT_BUCKET_MILLIS = 30_000L

private const val OVERDUE_AFTER_MILLIS = 90_000L

private const val MAX_VISIBLE_RECORDS = 30
