/*
 * Checks RecordAdmissionPolicy, which returns null for an admissible envelope or otherwise one
 * rejection reason. It also checks the record and evidence conflict policies, which classify an
 * incoming item against the stored item with the same id. Envelopes come from a shared helper
 * whose default is a public plain bulletin created at T0 and expiring one hour later. Each case
 * changes one field and is judged at T0 unless stated.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.PayloadEncoding
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.VisibilityScope
import com.alvora.c2r.core.protocol.HOUR
import com.alvora.c2r.core.protocol.T0
import com.alvora.c2r.core.protocol.TestIdentity
import com.alvora.c2r.core.protocol.testEnvelope
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.Test

class RecordAdmissionTest {
    private val origin = TestIdentity()
    private val payload = byteArrayOf(1)
    private val now = EpochMillis(T0)

    private fun envelope(
        type: RecordType = RecordType.BULLETIN,
        visibility: VisibilityScope = VisibilityScope.PublicMesh,
        encoding: PayloadEncoding = PayloadEncoding.PLAIN_BINARY,
        createdAt: Long = T0,
        expiresAt: Long = T0 + HOUR,
    ) = testEnvelope(origin.nodeId, payload, type, visibility, encoding, createdAt, expiresAt)

    @Test
    fun publicBulletinIsAdmitted() {
        assertNull(RecordAdmissionPolicy.rejection(envelope(), now))
    }

    @Test
    fun admissionRulesRunInOrder() {
        fun rejection(envelope: com.alvora.c2r.core.model.RecordEnvelope, at: EpochMillis = now) =
            RecordAdmissionPolicy.rejection(envelope, at)
        val sealed = RecordAdmissionRejection.CONFIDENTIAL_PAYLOAD_MUST_BE_SEALED
        // Direct messages and direct-node visibility both require a sealed payload.
        assertEquals(sealed, rejection(envelope(type = RecordType.DIRECT_MESSAGE)))
        assertEquals(sealed, rejection(envelope(visibility = VisibilityScope.DirectNode(NodeId("node-b")))))
        // The record is already expired at T0 + 5, yet the sealing reason is reported, so the
        // sealing rule is checked before the expiry rule.
        assertEquals(sealed, rejection(envelope(type = RecordType.MISSION_EVENT, expiresAt = T0 + 1), EpochMillis(T0 + 5)))
        assertNull(rejection(envelope(visibility = VisibilityScope.CommandCenter, encoding = PayloadEncoding.SEALED_BINARY)))
        // Creation up to five minutes ahead is tolerated.
        assertNull(rejection(envelope(createdAt = T0 + 300_000)))
        assertEquals(RecordAdmissionRejection.CREATED_TOO_FAR_IN_FUTURE, rejection(envelope(createdAt = T0 + 300_001)))
        // The skew saturates instead of overflowing.
        assertEquals(RecordAdmissionRejection.EXPIRED, rejection(envelope(), EpochMillis(Long.MAX_VALUE)))
        // Expiry is reached at exactly expiresAt, not one millisecond later.
        assertEquals(RecordAdmissionRejection.EXPIRED, rejection(envelope(), EpochMillis(T0 + HOUR)))
        // The SOS limit of 72 hours is inclusive. PROFILE's limit is 24 hours.
        assertNull(rejection(envelope(type = RecordType.SOS, expiresAt = T0 + 72 * HOUR)))
        assertEquals(RecordAdmissionRejection.TTL_EXCEEDS_TYPE_LIMIT, rejection(envelope(type = RecordType.SOS, expiresAt = T0 + 72 * HOUR + 1)))
        assertEquals(RecordAdmissionRejection.TTL_EXCEEDS_TYPE_LIMIT, rejection(envelope(type = RecordType.PROFILE, expiresAt = T0 + 24 * HOUR + 1)))
    }

    @Test
    fun duplicatesAreReplaysOnlyUnderTheSameHash() {
        val record = origin.record(envelope(), payload)
        val changed = origin.record(envelope(expiresAt = T0 + 2 * HOUR), payload)
        // With nothing stored, the record is new.
        assertEquals(DuplicateDisposition.NEW, RecordConflictPolicy.classify(null, record))
        assertEquals(DuplicateDisposition.IDEMPOTENT_REPLAY, RecordConflictPolicy.classify(record, origin.record(envelope(), payload)))
        // A different expiry changes the record hash, so the same id is quarantined.
        assertEquals(DuplicateDisposition.CONFLICT_QUARANTINE, RecordConflictPolicy.classify(record, changed))
        // Classifying records with different ids is an argument error, not a disposition.
        assertFailsWith<IllegalArgumentException> {
            RecordConflictPolicy.classify(record, changed.copy(envelope = changed.envelope.copy(recordId = RecordId("rec-2"))))
        }

        val evidence = origin.evidence(record, DeliveryEvidenceType.LOCAL_QUEUED, T0 + 1, id = "ev-1")
        assertEquals(DuplicateDisposition.NEW, EvidenceConflictPolicy.classify(null, evidence))
        assertEquals(DuplicateDisposition.IDEMPOTENT_REPLAY, EvidenceConflictPolicy.classify(evidence, evidence.copy()))
        val other = origin.evidence(record, DeliveryEvidenceType.LOCAL_QUEUED, T0 + 2, id = "ev-1")
        // Same evidence id, but a time of T0 + 2 instead of T0 + 1.
        assertEquals(DuplicateDisposition.CONFLICT_QUARANTINE, EvidenceConflictPolicy.classify(evidence, other))
        assertFailsWith<IllegalArgumentException> {
            // Evidence with different ids cannot be compared.
            EvidenceConflictPolicy.classify(evidence, origin.evidence(record, DeliveryEvidenceType.LOCAL_QUEUED, T0 + 1, id = "ev-2"))
        }
    }
}
