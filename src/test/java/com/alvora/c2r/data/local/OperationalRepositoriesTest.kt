/*
 * Checks the three operational repositories (mesh records, delivery evidence and sync state),
 * opened over one Robolectric database with a deterministic clock. Records and evidence carry real
 * ECDSA P-256 signatures from a key pair made for each test instance, and they pass the verifiers
 * before any repository sees them. Every record uses RecordId rec-1 at sequence 1, so a record
 * with other text is a conflicting copy rather than a new record. Evidence is verified first, then
 * authorized against its verified record, and only then appended. The repositories are closed
 * after each case.
 */
package com.alvora.c2r.data.local

import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.core.mesh.AuthorizedDeliveryEvidence
import com.alvora.c2r.core.mesh.EvidenceAppendResult
import com.alvora.c2r.core.mesh.EvidenceAuthorityContext
import com.alvora.c2r.core.mesh.EvidenceAuthorizationResult
import com.alvora.c2r.core.mesh.EvidencePageRequest
import com.alvora.c2r.core.mesh.RecordStoreResult
import com.alvora.c2r.core.mesh.SyncCursor
import com.alvora.c2r.core.mesh.SyncCursorKey
import com.alvora.c2r.core.mesh.SyncPeerState
import com.alvora.c2r.core.mesh.SyncPhase
import com.alvora.c2r.core.model.DeliveryEvidenceEvent
import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.DeterministicClock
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
import com.alvora.c2r.core.protocol.DeliveryEvidenceCanonicalV1
import com.alvora.c2r.core.protocol.EvidenceVerificationResult
import com.alvora.c2r.core.protocol.NodeIdentityV1
import com.alvora.c2r.core.protocol.RecordDigests
import com.alvora.c2r.core.protocol.RecordVerificationResult
import com.alvora.c2r.core.protocol.RecordVerifier
import com.alvora.c2r.core.protocol.SignatureInputV1
import com.alvora.c2r.core.protocol.SignedDeliveryEvidenceVerifier
import com.alvora.c2r.core.protocol.VerifiedMeshRecord
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val T0 = 1_700_000_000_000L

@RunWith(RobolectricTestRunner::class)
class OperationalRepositoriesTest {
    /**
     * The clock stands one second after T0, inside the one-hour lifetime that signedRecord gives
     * every record.
     */
    private val clock = DeterministicClock(EpochMillis(T0 + 1_000))
    private val repositories = openOperationalRepositories(ApplicationProvider.getApplicationContext(), clock)
    /**
     * JUnit builds a new instance for each test method, so each case signs with its own fresh
     * secp256r1 key.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = keys.public.encoded
    /**
     * The origin is derived from the same public key that signs, so the record's origin and its
     * key agree.
     */
    private val origin = NodeIdentityV1.nodeId(OriginPublicKey.copyOf(publicKey))

    @After
    fun close() = repositories.close()

    /**
     * SHA256withECDSA returns a DER-encoded signature over the raw bytes.
     */
    private fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(bytes); sign() }

    /**
     * Builds, signs and verifies one record; the same text always gives an equal record. Other
     * text changes the payload hash, then the signature input, then the record hash, under the
     * same id.
     */
    private fun signedRecord(text: String): VerifiedMeshRecord {
        val payload = text.toByteArray()
        val envelope = RecordEnvelope(
            1, RecordId("rec-1"), RecordType.BULLETIN, origin, IncarnationId("inc-1"), OriginSequence(1),
            VisibilityScope.PublicMesh, EpochMillis(T0), EpochMillis(T0 + 3_600_000), 8, Priority.NORMAL,
            PayloadEncoding.PLAIN_BINARY, RecordDigests.payloadHash(payload),
        )
        // The record hash and the origin signature both cover this one encoding of the envelope.
        val input = SignatureInputV1.encode(envelope)
        val record = MeshRecord(
            envelope, RecordDigests.recordHash(input), RecordPayload.copyOf(PayloadEncoding.PLAIN_BINARY, payload),
            OriginSignature.copyOf(sign(input)), OriginPublicKey.copyOf(publicKey),
        )
        // A result other than Verified throws ClassCastException here, so a bad record fails the
        // case at once.
        return (RecordVerifier.c2rV1().verify(record) as RecordVerificationResult.Verified).value
    }

    /**
     * The evidence hash is computed over the draft and written into a copy. The signature then
     * covers the canonical encoding of that final copy, so hash and signature agree.
     */
    private fun queuedEvidence(record: MeshRecord, at: Long): SignedDeliveryEvidence {
        val draft = DeliveryEvidenceEvent(
            EvidenceId("ev-1"), record.recordHash, record.envelope.recordId, record.recordHash,
            DeliveryEvidenceType.LOCAL_QUEUED, origin, EpochMillis(at),
        )
        val event = draft.copy(evidenceHash = DeliveryEvidenceCanonicalV1.computeHash(draft))
        return SignedDeliveryEvidence(
            event, IssuerSignature.copyOf(sign(DeliveryEvidenceCanonicalV1.encode(event))), IssuerPublicKey.copyOf(publicKey),
        )
    }

    /**
     * Inserted, then Duplicate for the identical record. A copy with the same id but a different
     * hash comes back as ConflictQuarantined, naming the stored record and the newcomer.
     */
    @Test
    fun meshRecordsAreStoredOnceAndAConflictingCopyIsQuarantined() = runBlocking {
        val verified = signedRecord("hello")
        val record = verified.record
        assertEquals(RecordStoreResult.Inserted(record), repositories.meshRecords.acceptRecord(verified))
        assertEquals(RecordStoreResult.Duplicate(record), repositories.meshRecords.acceptRecord(verified))
        val conflicting = signedRecord("changed")
        assertEquals(
            RecordStoreResult.ConflictQuarantined(record, conflicting.record),
            repositories.meshRecords.acceptRecord(conflicting),
        )
        // The quarantine leaves the first stored record as the one find returns.
        assertEquals(record, repositories.meshRecords.find(record.envelope.recordId))
    }

    @Test
    fun deliveryEvidenceIsAppendedOnceAndPagedForItsRecord() = runBlocking {
        // The record is stored first so the evidence has a known record to attach to.
        val verifiedRecord = signedRecord("hello")
        repositories.meshRecords.acceptRecord(verifiedRecord)
        // T0+500 lies between the record's creation at T0 and the clock at T0+1000.
        val evidence = queuedEvidence(verifiedRecord.record, T0 + 500)
        val verified = (SignedDeliveryEvidenceVerifier.c2rV1().verify(evidence) as EvidenceVerificationResult.Verified).value
        // Authorization takes its context from the verified record, tying the evidence to that
        // record's hash and id.
        val context = EvidenceAuthorityContext.forVerifiedRecord(verifiedRecord)
        val authorized = (AuthorizedDeliveryEvidence.authorize(verified, context) as EvidenceAuthorizationResult.Authorized).value

        assertEquals(EvidenceAppendResult.Inserted(evidence), repositories.deliveryEvidence.append(authorized))
        // Appending the same authorized evidence again reports Duplicate and adds no second row,
        // as the single-item page below shows.
        assertEquals(EvidenceAppendResult.Duplicate(evidence), repositories.deliveryEvidence.append(authorized))
        assertEquals(
            listOf(evidence.event),
            repositories.deliveryEvidence.eventsFor(EvidencePageRequest(verifiedRecord.record.envelope.recordId)).map { it.event },
        )
    }

    @Test
    fun syncCursorsNeverMoveBackAndPeerStateKeepsTheNewest() = runBlocking {
        val sync = repositories.syncState
        val key = SyncCursorKey(NodeId("peer-1"), NodeId("origin-1"), IncarnationId("inc-1"))
        val five = SyncCursor(key, OriginSequence(5), EpochMillis(T0 + 10))
        sync.putCursor(five)
        sync.putCursor(SyncCursor(key, OriginSequence(3), EpochMillis(T0 + 20)))
        assertEquals(five, sync.getCursor(key))
        sync.putCursor(five.copy(updatedAt = EpochMillis(T0 + 30)))
        assertEquals(EpochMillis(T0 + 30), sync.getCursor(key)!!.updatedAt)

        val complete = SyncPeerState(NodeId("peer-1"), SyncPhase.COMPLETE, EpochMillis(T0 + 20))
        sync.putPeerState(complete)
        sync.putPeerState(SyncPeerState(NodeId("peer-1"), SyncPhase.FAILED, EpochMillis(T0 + 10), "TIMEOUT"))
        assertEquals(complete, sync.getPeerState(NodeId("peer-1")))
    }
}
