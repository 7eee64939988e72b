/*
 * Shared fixtures for the protocol tests: fixed times, a hash helper, an envelope builder with
 * overridable fields, and TestIdentity. TestIdentity holds an EC key pair and produces signed
 * records and signed delivery evidence. The verified extensions run the v1 verifiers and cast
 * straight to the Verified case, so an unexpected rejection shows up as a ClassCastException in
 * the calling test.
 */
package com.alvora.c2r.core.protocol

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
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Base time in epoch milliseconds; envelopes by default live from T0 for one HOUR.
 */
internal const val T0 = 1_700_000_000_000L
internal const val HOUR = 3_600_000L

/**
 * Each seed string hashes to its own ContentHash.
 */
internal fun testHash(seed: String): ContentHash = RecordDigests.sha256(seed.toByteArray())

/**
 * The envelope's payload hash is computed from the given bytes, so a record built from the same
 * bytes passes the payload check. Record id, incarnation and sequence are fixed, so envelopes
 * differ only in the overridden fields.
 */
internal fun testEnvelope(
    origin: NodeId,
    payload: ByteArray,
    type: RecordType = RecordType.BULLETIN,
    visibility: VisibilityScope = VisibilityScope.PublicMesh,
    encoding: PayloadEncoding = PayloadEncoding.PLAIN_BINARY,
    createdAt: Long = T0,
    expiresAt: Long = T0 + HOUR,
    maxHops: Int = 8,
    protocolMajor: Int = 1,
) = RecordEnvelope(
    protocolMajor, RecordId("rec-1"), type, origin, IncarnationId("inc-1"), OriginSequence(1), visibility,
    EpochMillis(createdAt), EpochMillis(expiresAt), maxHops, Priority.NORMAL, encoding, RecordDigests.payloadHash(payload),
)

/** A node with a real EC key pair (P-256 unless told), signing records and evidence as C2R v1 does. */
internal class TestIdentity(curve: String = "secp256r1") {
    // Each instance generates its own key pair on the requested curve, so two identities have
    // different keys and node ids.
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
    val encodedPublicKey: ByteArray = keyPair.public.encoded
    // The node id comes from the same encoded public key that is attached to records and evidence,
    // so a verifier can recompute it.
    val nodeId: NodeId = NodeIdentityV1.nodeId(OriginPublicKey.copyOf(encodedPublicKey))

    // ECDSA over SHA-256 with this identity's private key, as produced by the JCA provider.
    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(keyPair.private); update(bytes); sign() }

    // The record hash and the signature both cover the canonical v1 envelope encoding. The payload
    // is attached separately, so a test can swap it and break only the payload hash.
    fun record(envelope: RecordEnvelope, payload: ByteArray): MeshRecord {
        val input = SignatureInputV1.encode(envelope)
        return MeshRecord(
            envelope, RecordDigests.recordHash(input), RecordPayload.copyOf(envelope.payloadEncoding, payload),
            OriginSignature.copyOf(sign(input)), OriginPublicKey.copyOf(encodedPublicKey),
        )
    }

    // recordHash defaults to the record's own hash; a test can pass another to issue evidence
    // about a different hash.
    fun evidence(
        record: MeshRecord,
        type: DeliveryEvidenceType,
        at: Long,
        id: String = "ev-${type.wireValue}-$at",
        recordHash: ContentHash = record.recordHash,
    ): SignedDeliveryEvidence {
        // The issuer is this identity's node id and the observation time is the given one.
        val draft = DeliveryEvidenceEvent(
            EvidenceId(id), recordHash, record.envelope.recordId, recordHash, type, nodeId, EpochMillis(at),
        )
        // The evidence hash is not part of its own preimage.
        val event = draft.copy(evidenceHash = DeliveryEvidenceCanonicalV1.computeHash(draft))
        // The signature covers the canonical encoding of the final event, hash included. The
        // public key travels with it so the verifier can check the issuer id.
        return SignedDeliveryEvidence(
            event, IssuerSignature.copyOf(sign(DeliveryEvidenceCanonicalV1.encode(event))), IssuerPublicKey.copyOf(encodedPublicKey),
        )
    }
}

internal fun MeshRecord.verified(): VerifiedMeshRecord =
    (RecordVerifier.c2rV1().verify(this) as RecordVerificationResult.Verified).value

internal fun SignedDeliveryEvidence.verified(): VerifiedDeliveryEvidence =
    (SignedDeliveryEvidenceVerifier.c2rV1().verify(this) as EvidenceVerificationResult.Verified).value
