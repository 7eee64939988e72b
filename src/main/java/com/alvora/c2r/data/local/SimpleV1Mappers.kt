package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.CanonicalRecordPayload
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.GeoFix
import com.alvora.c2r.core.model.MessageLayer
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OperationalMigrationState
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundSubjectType
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.OutboundWorkState
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record

/**
 * The destination is split into two columns through code and nodeIdOrNull, so a Server destination
 * is written with a null node id.
 */
fun SimpleV1Record.toEntity(): OperationalRecordEntity = OperationalRecordEntity(
    recordId = recordId.value,
    contentHash = contentHash.value,
    originNodeId = originNodeId.value,
    finalDestinationCode = finalDestination.code,
    finalDestinationNodeId = finalDestination.nodeIdOrNull,
    recordTypeCode = recordType.wireValue,
    canonicalPayload = canonicalPayload.copyBytes(),
    createdAtEpochMillis = createdAt.value,
    expiresAtEpochMillis = expiresAt.value,
    maxHops = maxHops,
    originSequence = originSequence?.value,
)

/**
 * Reverses toEntity. A recordTypeCode that does not match exactly one RecordType throws, and
 * endpoint re-checks that the code and node id columns agree with each other.
 */
fun OperationalRecordEntity.toDomain(): SimpleV1Record = SimpleV1Record(
    recordId = RecordId(recordId),
    contentHash = ContentHash(contentHash),
    originNodeId = NodeId(originNodeId),
    finalDestination = endpoint(finalDestinationCode, finalDestinationNodeId),
    recordType = RecordType.entries.singleByWireValue("record type", recordTypeCode) { it.wireValue },
    canonicalPayload = CanonicalRecordPayload.copyOf(canonicalPayload),
    createdAt = EpochMillis(createdAtEpochMillis),
    expiresAt = EpochMillis(expiresAtEpochMillis),
    maxHops = maxHops,
    originSequence = originSequence?.let(::OriginSequence),
)

/**
 * An absent mission revision is stored as two null columns. On read, missionReference requires the
 * two columns to be both null or both set.
 */
fun DeliveryFact.toEntity(): DeliveryFactEntity = DeliveryFactEntity(
    receiptId = receiptId.value,
    factTypeCode = factType.wireValue,
    recordId = recordId.value,
    contentHash = contentHash.value,
    issuerNodeId = issuerNodeId.value,
    intendedRecipientCode = intendedRecipient.code,
    intendedRecipientNodeId = intendedRecipient.nodeIdOrNull,
    missionId = missionRevision?.missionId?.value,
    missionRevision = missionRevision?.revision,
    committedAtEpochMillis = committedAt.value,
)

fun DeliveryFactEntity.toDomain(): DeliveryFact = DeliveryFact(
    receiptId = ReceiptId(receiptId),
    factType = DeliveryFactType.entries.singleByWireValue("delivery fact type", factTypeCode) { it.wireValue },
    recordId = RecordId(recordId),
    contentHash = ContentHash(contentHash),
    issuerNodeId = NodeId(issuerNodeId),
    intendedRecipient = endpoint(intendedRecipientCode, intendedRecipientNodeId),
    missionRevision = missionReference(missionId, missionRevision),
    committedAt = EpochMillis(committedAtEpochMillis),
)

fun OutboundWork.toEntity(): OutboundWorkEntity = OutboundWorkEntity(
    workId = workId.value,
    subjectTypeCode = subject.type.wireValue,
    subjectId = subject.canonicalId,
    expectedAcknowledgementReceiptId = expectedAcknowledgementReceiptId.value,
    nextHopCode = nextHop.code,
    nextHopNodeId = nextHop.nodeIdOrNull,
    finalDestinationCode = finalDestination.code,
    finalDestinationNodeId = finalDestination.nodeIdOrNull,
    messageLayerCode = messageLayer.wireValue,
    urgency = urgency,
    routeRevision = routeRevision,
    hopCount = hopCount,
    firstQueuedAtEpochMillis = firstQueuedAt.value,
    nextEligibleAtEpochMillis = nextEligibleAt.value,
    attemptCount = attemptCount,
    lastAttemptAtEpochMillis = lastAttemptAt?.value,
    expiresAtEpochMillis = expiresAt.value,
    stateCode = state.wireValue,
    lastFailureCode = lastFailureCode,
    acknowledgedReceiptId = acknowledgedReceiptId?.value,
    acknowledgedAtEpochMillis = acknowledgedAt?.value,
)

fun OutboundWorkEntity.toDomain(): OutboundWork = OutboundWork(
    workId = OutboundWorkId(workId),
    subject = when (OutboundSubjectType.entries.singleByWireValue("outbound subject type", subjectTypeCode) { it.wireValue }) {
        OutboundSubjectType.RECORD -> OutboundSubject.Record(RecordId(subjectId))
        OutboundSubjectType.FACT -> OutboundSubject.Fact(ReceiptId(subjectId))
    },
    expectedAcknowledgementReceiptId = ReceiptId(expectedAcknowledgementReceiptId),
    nextHop = endpoint(nextHopCode, nextHopNodeId),
    finalDestination = endpoint(finalDestinationCode, finalDestinationNodeId),
    messageLayer = MessageLayer.entries.singleByWireValue("message layer", messageLayerCode) { it.wireValue },
    urgency = urgency,
    routeRevision = routeRevision,
    hopCount = hopCount,
    firstQueuedAt = EpochMillis(firstQueuedAtEpochMillis),
    nextEligibleAt = EpochMillis(nextEligibleAtEpochMillis),
    attemptCount = attemptCount,
    // expireDuePending stamps lastAttemptAtEpochMillis on expiry even when no attempt was made;
    // with zero attempts that stamp is not an attempt time.
    lastAttemptAt = lastAttemptAtEpochMillis?.takeIf { attemptCount > 0 }?.let(::EpochMillis),
    expiresAt = EpochMillis(expiresAtEpochMillis),
    state = OutboundWorkState.entries.singleByWireValue("outbound work state", stateCode) { it.wireValue },
    lastFailureCode = lastFailureCode,
    acknowledgedReceiptId = acknowledgedReceiptId?.let(::ReceiptId),
    acknowledgedAt = acknowledgedAtEpochMillis?.let(::EpochMillis),
)

fun MissionRevision.toEntity(isCurrent: Boolean): MissionRevisionStateEntity = MissionRevisionStateEntity(
    missionId = missionId.value,
    revision = revision,
    assignmentRecordId = assignmentRecordId.value,
    helpNodeId = helpNodeId.value,
    rescueNodeId = rescueNodeId.value,
    lastKnownHelpLatitude = lastKnownHelpLocation?.latitude,
    lastKnownHelpLongitude = lastKnownHelpLocation?.longitude,
    lastKnownHelpAccuracyMeters = lastKnownHelpLocation?.accuracyMeters,
    lastKnownHelpObservedAtEpochMillis = lastKnownHelpLocation?.observedAt?.value,
    lifecycleStatusCode = lifecycleStatus.wireValue,
    terminal = isTerminal,
    isCurrent = isCurrent,
    updatedAtEpochMillis = updatedAt.value,
)

fun MissionRevisionStateEntity.toDomain(): MissionRevision {
    // The status is resolved first because the terminal check and the returned object both depend
    // on it.
    val status = MissionLifecycleStatus.entries.singleByWireValue(
        "mission lifecycle status",
        lifecycleStatusCode,
    ) { it.wireValue }
    // The row must agree with the status's own isTerminal. For example, terminal = true stored
    // with a status whose isTerminal is false throws here.
    require(terminal == status.isTerminal) { "stored mission terminal marker does not match lifecycle status" }
    return MissionRevision(
        missionId = MissionId(missionId),
        revision = revision,
        assignmentRecordId = RecordId(assignmentRecordId),
        helpNodeId = NodeId(helpNodeId),
        rescueNodeId = NodeId(rescueNodeId),
        lastKnownHelpLocation = locationOrNull(),
        lifecycleStatus = status,
        updatedAt = EpochMillis(updatedAtEpochMillis),
    )
}

/**
 * A null importedSummary writes every imported column, including the hash, as null. The source
 * aggregate hash may be null on its own while the source counts are always written.
 */
fun OperationalMigrationState.toEntity(): OperationalMigrationStateEntity = OperationalMigrationStateEntity(
    sourceSchemaVersion = sourceSchemaVersion,
    destinationSchemaVersion = destinationSchemaVersion,
    startedAtEpochMillis = startedAt.value,
    sourceRecordCount = sourceSummary.recordCount,
    sourceDeliveryFactCount = sourceSummary.deliveryFactCount,
    sourceOutboundWorkCount = sourceSummary.outboundWorkCount,
    sourceMissionRevisionCount = sourceSummary.missionRevisionCount,
    sourceAggregateHash = sourceSummary.aggregateHash?.value,
    importedRecordCount = importedSummary?.recordCount,
    importedDeliveryFactCount = importedSummary?.deliveryFactCount,
    importedOutboundWorkCount = importedSummary?.outboundWorkCount,
    importedMissionRevisionCount = importedSummary?.missionRevisionCount,
    importedAggregateHash = importedSummary?.aggregateHash?.value,
    completedAtEpochMillis = completedAt?.value,
)

/**
 * Source counts are read directly. The imported columns are validated as a group by
 * importedSummaryOrNull before they become a summary.
 */
fun OperationalMigrationStateEntity.toDomain(): OperationalMigrationState = OperationalMigrationState(
    sourceSchemaVersion = sourceSchemaVersion,
    destinationSchemaVersion = destinationSchemaVersion,
    startedAt = EpochMillis(startedAtEpochMillis),
    sourceSummary = MigrationDatasetSummary(
        recordCount = sourceRecordCount,
        deliveryFactCount = sourceDeliveryFactCount,
        outboundWorkCount = sourceOutboundWorkCount,
        missionRevisionCount = sourceMissionRevisionCount,
        aggregateHash = sourceAggregateHash?.let(::ContentHash),
    ),
    importedSummary = importedSummaryOrNull(),
    completedAt = completedAtEpochMillis?.let(::EpochMillis),
)

/**
 * Gives callers outside this file the same (code, node id) column pair that toEntity writes,
 * because code and nodeIdOrNull are private.
 */
fun OperationalEndpoint.databasePair(): Pair<String, String?> = code to nodeIdOrNull

/**
 * Maps each endpoint variant to its stored constant: Node becomes NODE_ENDPOINT_CODE and Server
 * becomes SERVER_ENDPOINT_CODE.
 */
private val OperationalEndpoint.code: String
    get() = when (this) {
        is OperationalEndpoint.Node -> NODE_ENDPOINT_CODE
        OperationalEndpoint.Server -> SERVER_ENDPOINT_CODE
    }

/**
 * Null for Server, and the wrapped node id string for Node.
 */
private val OperationalEndpoint.nodeIdOrNull: String?
    get() = (this as? OperationalEndpoint.Node)?.nodeId?.value

/**
 * Inverse of code and nodeIdOrNull. ("node", "n1") gives Node(NodeId("n1")), ("server", null)
 * gives Server, and any other code throws.
 */
private fun endpoint(code: String, nodeId: String?): OperationalEndpoint = when (code) {
    // A node code with a null id means the row is inconsistent, so reading fails instead of
    // building an endpoint without an id.
    NODE_ENDPOINT_CODE -> OperationalEndpoint.Node(requireNotNull(nodeId) { "node endpoint must contain a node id" }.let(::NodeId))
    SERVER_ENDPOINT_CODE -> {
        // A server row carrying a node id is rejected rather than having the id silently dropped.
        require(nodeId == null) { "server endpoint cannot contain a node id" }
        OperationalEndpoint.Server
    }

    else -> error("unsupported operational endpoint $code")
}

// Resolves the single entry whose wire value matches; unknown or ambiguous codes fail.
private inline fun <T> Iterable<T>.singleByWireValue(
    label: String,
    wireValue: String,
    selector: (T) -> String,
): T = singleOrNull { selector(it) == wireValue } ?: error("unsupported stored $label $wireValue")

/**
 * (null, null) gives null and ("m", 3) gives a reference. ("m", null) or (null, 3) fail the
 * require. Once the require has passed, checkNotNull cannot throw and only narrows the type.
 */
private fun missionReference(missionId: String?, revision: Int?): MissionRevisionRef? {
    require((missionId == null) == (revision == null)) { "mission id and revision must be present together" }
    return missionId?.let { MissionRevisionRef(MissionId(it), checkNotNull(revision)) }
}

/**
 * The four location columns form one GeoFix, so a partly filled set cannot be mapped.
 */
private fun MissionRevisionStateEntity.locationOrNull(): GeoFix? {
    val values = listOf(
        lastKnownHelpLatitude,
        lastKnownHelpLongitude,
        lastKnownHelpAccuracyMeters,
        lastKnownHelpObservedAtEpochMillis,
    )
    // A row with a latitude but no accuracy, for example, fails here rather than producing a
    // half-built fix.
    require(values.all { it == null } || values.all { it != null }) {
        "stored mission location must be fully present or absent"
    }
    // A non-null latitude implies, by the require above, that the other three columns are also
    // non-null, so the checkNotNull calls only narrow the types.
    return lastKnownHelpLatitude?.let {
        GeoFix(
            latitude = it,
            longitude = checkNotNull(lastKnownHelpLongitude),
            accuracyMeters = checkNotNull(lastKnownHelpAccuracyMeters),
            observedAt = EpochMillis(checkNotNull(lastKnownHelpObservedAtEpochMillis)),
        )
    }
}

/**
 * Only the four counts are checked all-or-nothing. The aggregate hash is optional even when the
 * counts are present, but it may not appear without them.
 */
private fun OperationalMigrationStateEntity.importedSummaryOrNull(): MigrationDatasetSummary? {
    val counts = listOf(importedRecordCount, importedDeliveryFactCount, importedOutboundWorkCount, importedMissionRevisionCount)
    require(counts.all { it == null } || counts.all { it != null }) {
        "stored imported migration counts must be fully present or absent"
    }
    // By the require above, a null record count means all four counts are null.
    if (importedRecordCount == null) {
        // A hash stored with no counts cannot belong to any summary, so the row is rejected
        // instead of the hash being dropped.
        require(importedAggregateHash == null) { "stored imported hash requires imported counts" }
        return null
    }
    return MigrationDatasetSummary(
        recordCount = importedRecordCount,
        deliveryFactCount = checkNotNull(importedDeliveryFactCount),
        outboundWorkCount = checkNotNull(importedOutboundWorkCount),
        missionRevisionCount = checkNotNull(importedMissionRevisionCount),
        aggregateHash = importedAggregateHash?.let(::ContentHash),
    )
}

/**
 * These strings are written to the endpoint code columns and matched in endpoint on read, so
 * changing either value makes existing rows with the old value unreadable.
 */
const val NODE_ENDPOINT_CODE = "node"
const val SERVER_ENDPOINT_CODE = "server"
