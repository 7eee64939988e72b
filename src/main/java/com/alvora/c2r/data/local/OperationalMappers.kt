/*
 * Converts mesh domain objects to and from flat storage entities: records become envelope rows,
 * delivery evidence becomes custody or receipt rows, and sync cursors and peer states become their
 * own rows. Evidence goes to one of two branches chosen by its type, and the same branch code is
 * stored in the id entity. So callers should check branchCode before choosing toCustodyEntity or
 * toReceiptEntity. On the way back, stored codes are matched against enum wire values, names or
 * scope prefixes, and any unknown value makes the read throw instead of guessing.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.mesh.SyncCursor
import com.alvora.c2r.core.mesh.SyncCursorKey
import com.alvora.c2r.core.mesh.SyncPeerState
import com.alvora.c2r.core.mesh.SyncPhase
import com.alvora.c2r.core.model.ClusterId
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryEvidenceEvent
import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.EvidenceId
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.IssuerPublicKey
import com.alvora.c2r.core.model.IssuerSignature
import com.alvora.c2r.core.model.MeshRecord
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginPublicKey
import com.alvora.c2r.core.model.OriginSequence
import com.alvora.c2r.core.model.OriginSignature
import com.alvora.c2r.core.model.PayloadEncoding
import com.alvora.c2r.core.model.Priority
import com.alvora.c2r.core.model.RecordEnvelope
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordPayload
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SignedDeliveryEvidence
import com.alvora.c2r.core.model.VisibilityScope

/**
 * Version of the signature-input layout stored with each envelope.
 */
const val SIGNATURE_INPUT_VERSION = 1

/**
 * Branch code written for evidence whose type is in CUSTODY_EVIDENCE_TYPES; toCustodyEntity
 * accepts only this branch.
 */
const val CUSTODY_BRANCH = "custody"

/**
 * Branch code for every other evidence type; toReceiptEntity accepts only this branch.
 */
const val RECEIPT_BRANCH = "receipt"

fun MeshRecord.toEntity(acceptedAt: EpochMillis): MeshEnvelopeEntity = MeshEnvelopeEntity(
    recordId = envelope.recordId.value,
    recordHash = recordHash.value,
    payloadHash = envelope.payloadHash.value,
    canonicalVersion = SIGNATURE_INPUT_VERSION,
    protocolMajor = envelope.protocolMajor,
    originNodeId = envelope.originNodeId.value,
    originIncarnationId = envelope.originIncarnationId.value,
    originSequence = envelope.originSequence.value,
    recordTypeCode = envelope.recordType.wireValue,
    visibilityScopeCode = envelope.visibility.canonicalValue,
    destinationNodeId = envelope.visibility.destinationNodeIdOrNull(),
    createdAtEpochMillis = envelope.createdAt.value,
    expiresAtEpochMillis = envelope.expiresAt.value,
    maxHops = envelope.maxHops,
    priorityCode = envelope.priority.wireValue,
    payloadEncodingCode = envelope.payloadEncoding.wireValue,
    originPublicKey = originPublicKey.copyBytes(),
    payloadBytes = payload.copyBytes(),
    signature = originSignature.copyBytes(),
    acceptedAtEpochMillis = acceptedAt.value,
)

/**
 * Inverse of MeshRecord.toEntity. Hashes and the signature are wrapped as stored and are neither
 * recomputed nor verified here.
 */
fun MeshEnvelopeEntity.toDomain(): MeshRecord {
    // A row with any other layout version throws IllegalArgumentException instead of being read
    // under the wrong layout.
    require(canonicalVersion == SIGNATURE_INPUT_VERSION) {
        "unsupported stored signature-input version $canonicalVersion"
    }
    // Resolved before the envelope because both the envelope and RecordPayload.copyOf need the
    // same encoding.
    val payloadEncoding = enumByWireValue(PayloadEncoding.entries, "payload encoding", payloadEncodingCode) { it.wireValue }
    val envelope = RecordEnvelope(
        protocolMajor = protocolMajor,
        recordId = RecordId(recordId),
        recordType = enumByWireValue(RecordType.entries, "record type", recordTypeCode) { it.wireValue },
        originNodeId = NodeId(originNodeId),
        originIncarnationId = IncarnationId(originIncarnationId),
        originSequence = OriginSequence(originSequence),
        visibility = visibilityScopeCode.toVisibilityScope(),
        createdAt = EpochMillis(createdAtEpochMillis),
        expiresAt = EpochMillis(expiresAtEpochMillis),
        maxHops = maxHops,
        priority = enumByWireValue(Priority.entries, "priority", priorityCode) { it.wireValue },
        payloadEncoding = payloadEncoding,
        payloadHash = ContentHash(payloadHash),
    )
    return MeshRecord(
        envelope = envelope,
        recordHash = ContentHash(recordHash),
        payload = RecordPayload.copyOf(payloadEncoding, payloadBytes),
        originSignature = OriginSignature.copyOf(signature),
        originPublicKey = OriginPublicKey.copyOf(originPublicKey),
    )
}

/**
 * Any type outside CUSTODY_EVIDENCE_TYPES falls to the receipt branch, so a newly added type is
 * stored as a receipt unless it is added to that set.
 */
fun SignedDeliveryEvidence.branchCode(): String =
    if (event.type in CUSTODY_EVIDENCE_TYPES) CUSTODY_BRANCH else RECEIPT_BRANCH

fun SignedDeliveryEvidence.toIdEntity(): DeliveryEvidenceIdEntity = DeliveryEvidenceIdEntity(
    evidenceId = event.evidenceId.value,
    evidenceHash = event.evidenceHash.value,
    recordId = event.recordId.value,
    branchCode = branchCode(),
    observedAtEpochMillis = event.observedAt.value,
)

fun SignedDeliveryEvidence.toCustodyEntity(): CustodyEventEntity {
    // Throws IllegalArgumentException for receipt-type evidence; the caller must route by
    // branchCode first.
    require(branchCode() == CUSTODY_BRANCH)
    // observedAt is stored as occurredAtEpochMillis, and a null relatedNodeId stays null.
    return CustodyEventEntity(
        eventId = event.evidenceId.value,
        eventHash = event.evidenceHash.value,
        recordId = event.recordId.value,
        recordHash = event.recordHash.value,
        eventTypeCode = event.type.wireValue,
        observedByNodeId = event.observedBy.value,
        relatedNodeId = event.relatedNodeId?.value,
        occurredAtEpochMillis = event.observedAt.value,
        externalReference = event.externalReference,
        issuerSignature = issuerSignature.copyBytes(),
        issuerPublicKey = issuerPublicKey.copyBytes(),
    )
}

fun SignedDeliveryEvidence.toReceiptEntity(): ReceiptEventEntity {
    require(branchCode() == RECEIPT_BRANCH)
    // Same event fields as the custody row, renamed: observedBy becomes issuerNodeId and
    // relatedNodeId becomes intendedRecipientNodeId.
    return ReceiptEventEntity(
        receiptId = event.evidenceId.value,
        receiptHash = event.evidenceHash.value,
        recordId = event.recordId.value,
        recordHash = event.recordHash.value,
        receiptTypeCode = event.type.wireValue,
        issuerNodeId = event.observedBy.value,
        intendedRecipientNodeId = event.relatedNodeId?.value,
        occurredAtEpochMillis = event.observedAt.value,
        externalReference = event.externalReference,
        issuerSignature = issuerSignature.copyBytes(),
        issuerPublicKey = issuerPublicKey.copyBytes(),
    )
}

/**
 * Inverse of toCustodyEntity; an unknown eventTypeCode throws IllegalStateException through
 * enumByWireValue.
 */
fun CustodyEventEntity.toDomain(): SignedDeliveryEvidence = SignedDeliveryEvidence(
    event = DeliveryEvidenceEvent(
        evidenceId = EvidenceId(eventId),
        evidenceHash = ContentHash(eventHash),
        recordId = RecordId(recordId),
        recordHash = ContentHash(recordHash),
        type = eventTypeCode.toDeliveryEvidenceType(),
        observedBy = NodeId(observedByNodeId),
        observedAt = EpochMillis(occurredAtEpochMillis),
        relatedNodeId = relatedNodeId?.let { NodeId(it) },
        externalReference = externalReference,
    ),
    issuerSignature = IssuerSignature.copyOf(issuerSignature),
    issuerPublicKey = IssuerPublicKey.copyOf(issuerPublicKey),
)

/**
 * Inverse of toReceiptEntity; the issuer and intended-recipient columns map back to observedBy and
 * relatedNodeId.
 */
fun ReceiptEventEntity.toDomain(): SignedDeliveryEvidence = SignedDeliveryEvidence(
    event = DeliveryEvidenceEvent(
        evidenceId = EvidenceId(receiptId),
        evidenceHash = ContentHash(receiptHash),
        recordId = RecordId(recordId),
        recordHash = ContentHash(recordHash),
        type = receiptTypeCode.toDeliveryEvidenceType(),
        observedBy = NodeId(issuerNodeId),
        observedAt = EpochMillis(occurredAtEpochMillis),
        relatedNodeId = intendedRecipientNodeId?.let { NodeId(it) },
        externalReference = externalReference,
    ),
    issuerSignature = IssuerSignature.copyOf(issuerSignature),
    issuerPublicKey = IssuerPublicKey.copyOf(issuerPublicKey),
)

/**
 * Builds the same evidence shape from a row whose columns are already named generically, so either
 * branch can be read through one mapping.
 */
fun DeliveryEvidenceRow.toDomain(): SignedDeliveryEvidence = SignedDeliveryEvidence(
    event = DeliveryEvidenceEvent(
        evidenceId = EvidenceId(evidenceId),
        evidenceHash = ContentHash(evidenceHash),
        recordId = RecordId(recordId),
        recordHash = ContentHash(recordHash),
        type = typeCode.toDeliveryEvidenceType(),
        observedBy = NodeId(observedByNodeId),
        observedAt = EpochMillis(occurredAtEpochMillis),
        relatedNodeId = relatedNodeId?.let { NodeId(it) },
        externalReference = externalReference,
    ),
    issuerSignature = IssuerSignature.copyOf(issuerSignature),
    issuerPublicKey = IssuerPublicKey.copyOf(issuerPublicKey),
)

/**
 * Any stored summaryHash is dropped, because the domain cursor has no field for it.
 */
fun SyncCursorEntity.toDomain(): SyncCursor = SyncCursor(
    key = SyncCursorKey(
        peerNodeId = NodeId(peerNodeId),
        originNodeId = NodeId(originNodeId),
        incarnationId = IncarnationId(originIncarnationId),
    ),
    highestContiguousSequence = OriginSequence(contiguousSequence),
    updatedAt = EpochMillis(updatedAtEpochMillis),
)

/**
 * The domain cursor has no summary hash, so summaryHash is always written as null.
 */
fun SyncCursor.toEntity(): SyncCursorEntity = SyncCursorEntity(
    peerNodeId = key.peerNodeId.value,
    originNodeId = key.originNodeId.value,
    originIncarnationId = key.incarnationId.value,
    contiguousSequence = highestContiguousSequence.value,
    summaryHash = null,
    updatedAtEpochMillis = updatedAt.value,
)

/**
 * stateCode holds the enum name, and valueOf throws IllegalArgumentException for an unknown name,
 * so renaming a SyncPhase constant makes older rows unreadable.
 */
fun SyncPeerStateEntity.toDomain(): SyncPeerState = SyncPeerState(
    peerNodeId = NodeId(peerNodeId),
    phase = SyncPhase.valueOf(stateCode),
    updatedAt = EpochMillis(updatedAtEpochMillis),
    failureCode = lastFailureCode,
)

/**
 * Counters come only from the current phase, not from earlier rows. For example, FAILED at 5000
 * gives consecutiveFailures 1, lastAttempt 5000 and lastSuccessful null, while COMPLETE at 7000
 * gives 0, 7000 and 7000. nextEligibleAtEpochMillis is always null.
 */
fun SyncPeerState.toEntity(): SyncPeerStateEntity = SyncPeerStateEntity(
    peerNodeId = peerNodeId.value,
    stateCode = phase.name,
    consecutiveFailures = if (phase == SyncPhase.FAILED) 1 else 0,
    lastAttemptAtEpochMillis = updatedAt.value,
    lastSuccessfulSyncAtEpochMillis = updatedAt.value.takeIf { phase == SyncPhase.COMPLETE },
    nextEligibleAtEpochMillis = null,
    lastFailureCode = failureCode,
    updatedAtEpochMillis = updatedAt.value,
)

/**
 * The when has no else branch, so the compiler requires every scope to be listed and a new scope
 * kind must be placed here.
 */
private fun VisibilityScope.destinationNodeIdOrNull(): String? = when (this) {
    is VisibilityScope.DirectNode -> recipient.value
    is VisibilityScope.MissionRecipient -> recipient.value
    VisibilityScope.PublicMesh,
    VisibilityScope.CommandCenter,
    is VisibilityScope.DirectCluster,
    -> null
}

/**
 * Exact matches are checked before prefixes. "node:abc" becomes DirectNode(NodeId("abc")), and
 * "mission_node:abc" does not start with "node:", so it reaches the mission branch.
 */
private fun String.toVisibilityScope(): VisibilityScope = when {
    this == VisibilityScope.PublicMesh.canonicalValue -> VisibilityScope.PublicMesh
    this == VisibilityScope.CommandCenter.canonicalValue -> VisibilityScope.CommandCenter
    // Removes only the leading prefix; the rest of the string becomes the node id unchanged.
    startsWith(NODE_SCOPE_PREFIX) -> VisibilityScope.DirectNode(NodeId(removePrefix(NODE_SCOPE_PREFIX)))
    startsWith(CLUSTER_SCOPE_PREFIX) -> VisibilityScope.DirectCluster(ClusterId(removePrefix(CLUSTER_SCOPE_PREFIX)))
    startsWith(MISSION_SCOPE_PREFIX) -> VisibilityScope.MissionRecipient(NodeId(removePrefix(MISSION_SCOPE_PREFIX)))
    else -> error("unsupported stored visibility scope $this")
}

/**
 * Matches the stored code against DeliveryEvidenceType wire values and throws
 * IllegalStateException when none match.
 */
private fun String.toDeliveryEvidenceType(): DeliveryEvidenceType =
    enumByWireValue(DeliveryEvidenceType.entries, "delivery evidence type", this) { it.wireValue }

/**
 * singleOrNull gives null when zero or several entries match, so both an unknown code and two
 * entries sharing a wire value end in IllegalStateException. The label only names the field in
 * that message.
 */
private inline fun <T> enumByWireValue(
    entries: Iterable<T>,
    label: String,
    wireValue: String,
    crossinline selector: (T) -> String,
): T = entries.singleOrNull { selector(it) == wireValue }
    ?: error("unsupported stored $label $wireValue")

/**
 * Evidence types treated as custody steps; this set alone decides which table an evidence event is
 * written to.
 */
private val CUSTODY_EVIDENCE_TYPES = setOf(
    DeliveryEvidenceType.LOCAL_QUEUED,
    DeliveryEvidenceType.NEXT_HOP_CUSTODY,
    DeliveryEvidenceType.FORWARDED,
    DeliveryEvidenceType.GATEWAY_CUSTODY,
    DeliveryEvidenceType.RETURN_ACK_IN_TRANSIT,
)

/**
 * Prefix for DirectNode scopes; toVisibilityScope strips it to get the node id.
 */
private const val NODE_SCOPE_PREFIX = "node:"

private const val CLUSTER_SCOPE_PREFIX = "cluster:"

/**
 * Its "node:" suffix does not clash with NODE_SCOPE_PREFIX, because startsWith checks from the
 * beginning of the string.
 */
private const val MISSION_SCOPE_PREFIX = "mission_node:"
