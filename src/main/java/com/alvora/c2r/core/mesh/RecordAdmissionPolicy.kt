/*
 * Decides whether a record envelope may be admitted at a given acceptance time. It returns the
 * first rule that fails as a rejection, or null when every rule passes. The rules run in a fixed
 * order: sealing of confidential payloads, how far creation lies in the future, expiry, and then
 * the TTL limit for the record type.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.PayloadEncoding
import com.alvora.c2r.core.model.RecordEnvelope
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.VisibilityScope

/**
 * Shared fail-closed record admission rules.
 */
object RecordAdmissionPolicy {
    private const val DAY_MILLIS = 24L * 60L * 60_000L

    private const val HOUR_MILLIS = 60L * 60_000L

    /**
     * Up to five minutes of sender clock skew is tolerated; for example, acceptedAt 1,000,000
     * allows createdAt up to 1,300,000.
     */
    const val MAX_FUTURE_SKEW_MILLIS: Long = 5 * 60_000L

    fun rejection(
        envelope: RecordEnvelope,
        acceptedAt: EpochMillis,
    ): RecordAdmissionRejection? {
        // A record with non-public visibility, or of a confidential type, must arrive as
        // SEALED_BINARY; this check comes before any of the time checks.
        if (requiresSealedPayload(envelope) &&
            envelope.payloadEncoding != PayloadEncoding.SEALED_BINARY
        ) {
            return RecordAdmissionRejection.CONFIDENTIAL_PAYLOAD_MUST_BE_SEALED
        }
        // Saturate instead of overflowing when adding the allowed skew.
        val latestAllowedCreatedAt = if (acceptedAt.value > Long.MAX_VALUE - MAX_FUTURE_SKEW_MILLIS) {
            Long.MAX_VALUE
        } else {
            acceptedAt.value + MAX_FUTURE_SKEW_MILLIS
        }
        if (envelope.createdAt.value > latestAllowedCreatedAt) {
            return RecordAdmissionRejection.CREATED_TOO_FAR_IN_FUTURE
        }
        // Expiry is exclusive: a record whose expiresAt equals acceptedAt is already rejected.
        if (acceptedAt >= envelope.expiresAt) return RecordAdmissionRejection.EXPIRED
        // TTL is measured from the sender's createdAt, not from acceptedAt, so the lifetime left
        // at admission can be shorter than this value.
        val ttl = envelope.expiresAt.value - envelope.createdAt.value
        if (ttl > maxTtlMillis(envelope.recordType)) {
            return RecordAdmissionRejection.TTL_EXCEEDS_TYPE_LIMIT
        }
        return null
    }

    /**
     * Confidential classes are sealed even when the outer record is visible to the cluster or
     * broadcast mesh.
     */
    fun requiresSealedPayload(envelope: RecordEnvelope): Boolean =
        envelope.visibility != VisibilityScope.PublicMesh ||
            envelope.recordType == RecordType.DIRECT_MESSAGE ||
            envelope.recordType == RecordType.MISSION ||
            envelope.recordType == RecordType.MISSION_EVENT

    /** Maximum TTL accepted for each record class. */
    fun maxTtlMillis(recordType: RecordType): Long =
        when (recordType) {
            // The when is exhaustive over RecordType, so adding a record type forces a limit to be
            // chosen here.
            RecordType.SOS -> 72L * HOUR_MILLIS
            RecordType.COMMAND,
            RecordType.PROFILE -> DAY_MILLIS
            RecordType.RESOURCE,
            RecordType.MISSION,
            RecordType.BULLETIN -> 7L * DAY_MILLIS
            RecordType.DIRECT_MESSAGE,
            RecordType.CLUSTER_MESSAGE,
            RecordType.DELIVERY_EVIDENCE,
            RecordType.MISSION_EVENT,
            RecordType.RECEIPT -> 30L * DAY_MILLIS
        }
}
