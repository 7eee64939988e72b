/*
 * Tests the v1 record and delivery-evidence verifiers using identities from TestIdentity. A valid
 * record and a valid evidence item verify, and the verified wrapper keeps the same instance.
 * Single fields are then changed by data-class copy to show which rejection each check reports,
 * and so in what order the checks run. The node-id test recomputes the identity digest and its
 * base32 text independently of NodeIdentityV1.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.DeliveryEvidenceType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IssuerPublicKey
import com.alvora.c2r.core.model.IssuerSignature
import com.alvora.c2r.core.model.MeshRecord
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.PayloadEncoding
import com.alvora.c2r.core.model.RecordPayload
import com.alvora.c2r.core.model.SignedDeliveryEvidence
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import org.junit.Test

class VerifiersTest {
    private val origin = TestIdentity()
    private val payload = "hello".toByteArray()
    /**
     * One record signed by origin over the payload; the tampering cases copy it instead of
     * re-signing.
     */
    private val record = origin.record(testEnvelope(origin.nodeId, payload), payload)

    private fun reason(record: MeshRecord) =
        assertIs<RecordVerificationResult.Rejected>(RecordVerifier.c2rV1().verify(record)).reason

    private fun reason(evidence: SignedDeliveryEvidence) =
        assertIs<EvidenceVerificationResult.Rejected>(SignedDeliveryEvidenceVerifier.c2rV1().verify(evidence)).reason

    @Test
    fun recordSignedWithItsOriginP256KeyVerifies() {
        val verified = assertIs<RecordVerificationResult.Verified>(RecordVerifier.c2rV1().verify(record))
        assertSame(record, verified.value.record)
    }

    @Test
    fun nodeIdIsTheDomainSeparatedKeyDigestInUnpaddedBase32() {
        // SHA-256 over a domain label, then a zero separator byte, then the encoded public key.
        val digest = MessageDigest.getInstance("SHA-256").run {
            update("AlvoRa-C2R/NodeIdentity/v1".toByteArray())
            update(0)
            digest(origin.encodedPublicKey)
        }
        // 256 bits padded with 4 zero bits give 52 five-bit symbols.
        val bits = BigInteger(1, digest).shiftLeft(4)
        // Takes 52 five-bit groups from the most significant end, masking each to 0..31 to index
        // the alphabet.
        val base32 = (51 downTo 0).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[bits.shiftRight(it * 5).toInt() and 31] }
        assertEquals(NodeId("N1-" + base32.joinToString("")), origin.nodeId)
        // The same key yields the same id whether it is wrapped as an origin key or an issuer key.
        assertEquals(origin.nodeId, NodeIdentityV1.nodeId(IssuerPublicKey.copyOf(origin.encodedPublicKey)))
    }

    @Test
    fun recordRejectionsNameTheFirstFailingCheck() {
        // Majors outside ProtocolVersion's range are rejected, not thrown.
        for (major in listOf(0, 2, 70_000)) {
            assertEquals(
                RecordRejection.UNSUPPORTED_PROTOCOL,
                reason(origin.record(testEnvelope(origin.nodeId, payload, protocolMajor = major), payload)),
            )
        }
        val otherPayload = RecordPayload.copyOf(PayloadEncoding.PLAIN_BINARY, "hellO".toByteArray())
        // The payload differs in one letter, so its hash no longer matches the envelope.
        assertEquals(RecordRejection.PAYLOAD_HASH_MISMATCH, reason(record.copy(payload = otherPayload)))
        // Changing maxHops changes the signed input, so the stored record hash fails. This is
        // reported ahead of the identity and signature checks.
        assertEquals(RecordRejection.RECORD_HASH_MISMATCH, reason(record.copy(envelope = record.envelope.copy(maxHops = 9))))
        // Another key signs a record that names this origin.
        val forged = TestIdentity().record(record.envelope, payload)
        // The forged record carries the other key, whose id differs from the envelope's origin.
        assertEquals(RecordRejection.ORIGIN_IDENTITY_MISMATCH, reason(forged))
        // A key on another curve never owns a C2R v1 node id, even the one derived from it.
        val p384 = TestIdentity("secp384r1")
        assertEquals(RecordRejection.ORIGIN_IDENTITY_MISMATCH, reason(p384.record(testEnvelope(p384.nodeId, payload), payload)))
        // Origin's own key and id are kept, so the identity check passes and the borrowed
        // signature is what fails.
        assertEquals(RecordRejection.INVALID_SIGNATURE, reason(record.copy(originSignature = forged.originSignature)))
    }

    @Test
    fun signedEvidenceVerifiesAndRejectsTampering() {
        val evidence = origin.evidence(record, DeliveryEvidenceType.LOCAL_QUEUED, T0 + 1)
        val verified = assertIs<EvidenceVerificationResult.Verified>(SignedDeliveryEvidenceVerifier.c2rV1().verify(evidence))
        assertSame(evidence, verified.value.evidence)

        // Changing observedAt leaves the stored hash as it was, so the recomputed hash no longer
        // matches.
        val moved = evidence.copy(event = evidence.event.copy(observedAt = EpochMillis(T0 + 2)))
        assertEquals(EvidenceRejection.EVIDENCE_HASH_MISMATCH, reason(moved))
        val byOther = TestIdentity().evidence(record, DeliveryEvidenceType.LOCAL_QUEUED, T0 + 1)
        // The other key, together with a signature it really made, fails on issuer identity
        // because the event still names origin's node id.
        assertEquals(
            EvidenceRejection.ISSUER_IDENTITY_MISMATCH,
            reason(evidence.copy(issuerPublicKey = byOther.issuerPublicKey, issuerSignature = byOther.issuerSignature)),
        )
        // With only the signature swapped, the key matches the issuer, but the signature was made
        // over the other identity's event.
        assertEquals(EvidenceRejection.INVALID_SIGNATURE, reason(evidence.copy(issuerSignature = byOther.issuerSignature)))
        // A malformed DER signature is a failed check, not an exception.
        assertEquals(EvidenceRejection.INVALID_SIGNATURE, reason(evidence.copy(issuerSignature = IssuerSignature.copyOf(byteArrayOf(1, 2)))))
    }
}
