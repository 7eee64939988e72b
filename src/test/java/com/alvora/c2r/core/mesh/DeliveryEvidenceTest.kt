/*
 * Checks that delivery evidence must pass EvidenceAuthorizer before DeliveryProjector folds it
 * into one projection per record. The authorizer checks the evidence's binding to a verified
 * record, its time window and the signer's role. The projector keeps the earliest time for each
 * kind of event and counts a repeated event once. It throws IllegalArgumentException on
 * conflicting ids, evidence for another record or too many events.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.DeliveryEvidenceType.DESTINATION_RECEIVED
import com.alvora.c2r.core.model.DeliveryEvidenceType.LOCAL_QUEUED
import com.alvora.c2r.core.model.DeliveryEvidenceType.ORIGIN_ACK_RECEIVED
import com.alvora.c2r.core.model.DeliveryEvidenceType.SEEN
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MeshRecord
import com.alvora.c2r.core.model.PayloadEncoding
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.VisibilityScope
import com.alvora.c2r.core.protocol.HOUR
import com.alvora.c2r.core.protocol.T0
import com.alvora.c2r.core.protocol.TestIdentity
import com.alvora.c2r.core.protocol.testEnvelope
import com.alvora.c2r.core.protocol.testHash
import com.alvora.c2r.core.protocol.verified
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.junit.Test

class DeliveryEvidenceTest {
    private val origin = TestIdentity()
    private val destination = TestIdentity()
    private val payload = byteArrayOf(1)
    /**
     * A sealed direct message addressed to destination, which gives destination-side evidence a
     * recipient to check against; publicRecord has none.
     */
    private val record = origin.record(
        testEnvelope(
            origin.nodeId, payload, RecordType.DIRECT_MESSAGE, VisibilityScope.DirectNode(destination.nodeId), PayloadEncoding.SEALED_BINARY,
        ),
        payload,
    )
    private val publicRecord = origin.record(testEnvelope(origin.nodeId, payload), payload)

    /**
     * Signs evidence about a record with this identity, verifies it and the record, and authorizes
     * it against the record's context; the default id combines type and time.
     */
    private fun TestIdentity.authorize(
        type: DeliveryEvidenceType,
        at: Long = T0 + 10,
        id: String = "ev-${type.wireValue}-$at",
        about: MeshRecord = record,
    ) = EvidenceAuthorizer.authorize(
        evidence(about, type, at, id).verified(),
        EvidenceAuthorityContext.forVerifiedRecord(about.verified()),
    )

    private fun TestIdentity.authorized(type: DeliveryEvidenceType, at: Long, id: String = "ev-${type.wireValue}-$at") =
        assertIs<EvidenceAuthorizationResult.Authorized>(authorize(type, at, id)).value

    private fun TestIdentity.rejection(type: DeliveryEvidenceType, at: Long = T0 + 10, about: MeshRecord = record) =
        assertIs<EvidenceAuthorizationResult.Rejected>(authorize(type, at, about = about)).reason

    /**
     * Projects against the fixture record's hash, so passing another recordId exercises the
     * projector's own record check.
     */
    private fun project(events: Collection<AuthorizedDeliveryEvidence>, recordId: RecordId = record.envelope.recordId) =
        DeliveryProjector.project(recordId, record.recordHash, events)

    @Test
    fun authorizedEvidenceProjectsTheEarliestTimePerBranch() {
        // Seven inputs give evidenceCount 6, because the ack is passed twice and counted once.
        val ack = origin.authorized(ORIGIN_ACK_RECEIVED, T0 + 40)
        val projection = project(
            listOf(
                origin.authorized(LOCAL_QUEUED, T0 + 5),
                origin.authorized(LOCAL_QUEUED, T0 + 1),
                origin.authorized(LOCAL_QUEUED, T0 + 3),
                destination.authorized(SEEN, T0 + 30),
                destination.authorized(DESTINATION_RECEIVED, T0 + 20),
                ack,
                ack,
            ),
        )
        // Of the queued times T0+5, T0+1 and T0+3 the earliest is kept, whatever the list order.
        assertEquals(EpochMillis(T0 + 1), projection.localQueuedAt)
        assertEquals(DestinationDeliveryBranch(EpochMillis(T0 + 20), EpochMillis(T0 + 30)), projection.destination)
        assertEquals(ReturnAcknowledgementBranch(null, EpochMillis(T0 + 40)), projection.returnedAcknowledgement)
        // No relay or expiry evidence was supplied, so those parts stay empty.
        assertEquals(RelayDeliveryBranch(emptyMap(), null), projection.relay)
        assertNull(projection.expiredAt)
        assertEquals(6, projection.evidenceCount)
    }

    @Test
    fun projectorRefusesConflictingForeignOrExcessEvidence() {
        val first = origin.authorized(LOCAL_QUEUED, T0 + 1, id = "ev-1")
        // Reusing id ev-1 with another time is a conflict, and a foreign recordId is refused; one
        // event past MAX_EVIDENCE_EVENTS is refused even though every copy is the same event.
        assertFailsWith<IllegalArgumentException> { project(listOf(first, origin.authorized(LOCAL_QUEUED, T0 + 2, id = "ev-1"))) }
        assertFailsWith<IllegalArgumentException> { project(listOf(first), RecordId("rec-2")) }
        assertFailsWith<IllegalArgumentException> { project(List(DeliveryProjector.MAX_EVIDENCE_EVENTS + 1) { first }) }
    }

    @Test
    fun authorizationChecksBindingTimeWindowAndObserverRole() {
        // Only the record hash differs here, so the rejection comes from the binding check alone.
        val foreign = origin.evidence(record, LOCAL_QUEUED, T0 + 1, recordHash = testHash("other")).verified()
        assertEquals(
            EvidenceAuthorizationResult.Rejected(EvidenceAuthorizationRejection.RECORD_BINDING_REQUIRED),
            EvidenceAuthorizer.authorize(foreign, EvidenceAuthorityContext.forVerifiedRecord(record.verified())),
        )
        // The window is [createdAt, expiresAt), except EXPIRED, which must fall exactly at expiresAt.
        origin.authorized(LOCAL_QUEUED, T0)
        // T0 - 1 lies before createdAt and T0 + HOUR equals expiresAt, so neither is inside the
        // window.
        assertEquals(EvidenceAuthorizationRejection.TIME_WINDOW_REQUIRED, origin.rejection(LOCAL_QUEUED, at = T0 - 1))
        assertEquals(EvidenceAuthorizationRejection.TIME_WINDOW_REQUIRED, origin.rejection(LOCAL_QUEUED, at = T0 + HOUR))
        origin.authorized(DeliveryEvidenceType.EXPIRED, T0 + HOUR)
        assertEquals(EvidenceAuthorizationRejection.TIME_WINDOW_REQUIRED, origin.rejection(DeliveryEvidenceType.EXPIRED, at = T0 + HOUR - 1))

        // Origin-side types need the record's origin as signer and destination-side types need its
        // destination; a fresh identity is neither.
        assertEquals(EvidenceAuthorizationRejection.ORIGIN_REQUIRED, destination.rejection(LOCAL_QUEUED))
        assertEquals(EvidenceAuthorizationRejection.ORIGIN_REQUIRED, destination.rejection(ORIGIN_ACK_RECEIVED))
        assertEquals(EvidenceAuthorizationRejection.DESTINATION_REQUIRED, origin.rejection(DESTINATION_RECEIVED))
        assertEquals(EvidenceAuthorizationRejection.DESTINATION_REQUIRED, TestIdentity().rejection(SEEN))
        // A public record has no single destination to vouch for it.
        assertEquals(EvidenceAuthorizationRejection.DESTINATION_REQUIRED, destination.rejection(SEEN, about = publicRecord))
        // Relay, gateway and server types are refused even when the origin signs them, each with
        // the authority it lacks as the reason.
        val byOthers = mapOf(
            DeliveryEvidenceType.NEXT_HOP_CUSTODY to EvidenceAuthorizationRejection.TRANSFER_SESSION_REQUIRED,
            DeliveryEvidenceType.FORWARDED to EvidenceAuthorizationRejection.TRANSFER_SESSION_REQUIRED,
            DeliveryEvidenceType.RETURN_ACK_IN_TRANSIT to EvidenceAuthorizationRejection.TRANSFER_SESSION_REQUIRED,
            DeliveryEvidenceType.GATEWAY_CUSTODY to EvidenceAuthorizationRejection.GATEWAY_AUTHORITY_REQUIRED,
            DeliveryEvidenceType.SERVER_ACCEPTED to EvidenceAuthorizationRejection.EXTERNAL_AUTHORITY_REQUIRED,
            DeliveryEvidenceType.EXTERNAL_ACKNOWLEDGED to EvidenceAuthorizationRejection.EXTERNAL_AUTHORITY_REQUIRED,
        )
        // The type is the assertion message, naming the failing case.
        byOthers.forEach { (type, reason) -> assertEquals(reason, origin.rejection(type), "$type") }
    }
}
