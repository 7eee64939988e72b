/*
 * Builds Simple V1 records and checks them against a content hash computed from a fixed binary
 * encoding of their fields. create wraps the payload once and uses that same instance both for
 * hashing and inside the record. The public contentHash, validate and requireValid recompute the
 * hash from a record's fields through the same private encoder. Any change to field order or
 * encoding in canonicalBytes therefore changes every hash, and records built earlier would then
 * fail validation.
 */
package com.alvora.c2r.core.model

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object SimpleV1RecordCanonicalV1 {
    const val VERSION: Int = 1
    /**
     * Written first in the encoded bytes, so identical fields under another label would hash
     * differently.
     */
    private const val CONTRACT_LABEL = "alvora-c2r-simple-v1-record"

    fun create(
        recordId: RecordId,
        originNodeId: NodeId,
        finalDestination: OperationalEndpoint,
        recordType: RecordType,
        canonicalPayload: ByteArray,
        createdAt: EpochMillis,
        expiresAt: EpochMillis,
        maxHops: Int,
        originSequence: OriginSequence? = null,
    ): SimpleV1Record {
        // Hashing and storing the same payload instance keeps the declared hash tied to the bytes
        // the record actually holds.
        val payload = CanonicalRecordPayload.copyOf(canonicalPayload)
        return SimpleV1Record(
            recordId = recordId,
            contentHash = contentHash(
                recordId = recordId,
                originNodeId = originNodeId,
                finalDestination = finalDestination,
                recordType = recordType,
                canonicalPayload = payload,
                createdAt = createdAt,
                expiresAt = expiresAt,
                maxHops = maxHops,
                originSequence = originSequence,
            ),
            originNodeId = originNodeId,
            finalDestination = finalDestination,
            recordType = recordType,
            canonicalPayload = payload,
            createdAt = createdAt,
            expiresAt = expiresAt,
            maxHops = maxHops,
            originSequence = originSequence,
        )
    }

    fun contentHash(record: SimpleV1Record): ContentHash = contentHash(
        recordId = record.recordId,
        originNodeId = record.originNodeId,
        finalDestination = record.finalDestination,
        recordType = record.recordType,
        canonicalPayload = record.canonicalPayload,
        createdAt = record.createdAt,
        expiresAt = record.expiresAt,
        maxHops = record.maxHops,
        originSequence = record.originSequence,
    )

    /**
     * Recomputes the hash from the record's current fields, so a change to any field, including a
     * null versus a present originSequence, gives false.
     */
    fun validate(record: SimpleV1Record): Boolean = record.contentHash == contentHash(record)

    fun requireValid(record: SimpleV1Record): SimpleV1Record {
        // Throws IllegalArgumentException on a mismatch; otherwise returns the same record so the
        // call can be chained.
        require(validate(record)) {
            "declared content hash does not match canonical Simple V1 record bytes"
        }
        return record
    }

    private fun contentHash(
        recordId: RecordId,
        originNodeId: NodeId,
        finalDestination: OperationalEndpoint,
        recordType: RecordType,
        canonicalPayload: CanonicalRecordPayload,
        createdAt: EpochMillis,
        expiresAt: EpochMillis,
        maxHops: Int,
        originSequence: OriginSequence?,
    ): ContentHash = ContentHash(
        sha256Hex(
            canonicalBytes(
                recordId = recordId,
                originNodeId = originNodeId,
                finalDestination = finalDestination,
                recordType = recordType,
                canonicalPayload = canonicalPayload,
                createdAt = createdAt,
                expiresAt = expiresAt,
                maxHops = maxHops,
                originSequence = originSequence,
            ),
        ),
    )

    private fun canonicalBytes(
        recordId: RecordId,
        originNodeId: NodeId,
        finalDestination: OperationalEndpoint,
        recordType: RecordType,
        canonicalPayload: CanonicalRecordPayload,
        createdAt: EpochMillis,
        expiresAt: EpochMillis,
        maxHops: Int,
        originSequence: OriginSequence?,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { canonical ->
            canonical.writeLengthPrefixedUtf8(CONTRACT_LABEL)
            // The version is encoded too, so a bump changes every hash even when no field changes.
            canonical.writeInt(VERSION)
            canonical.writeLengthPrefixedUtf8(recordId.value)
            canonical.writeLengthPrefixedUtf8(originNodeId.value)
            canonical.writeLengthPrefixedUtf8(finalDestination.canonicalValue)
            canonical.writeLengthPrefixedUtf8(recordType.wireValue)
            // DataOutputStream writes longs as eight big-endian bytes, so timestamps take a fixed
            // width.
            canonical.writeLong(createdAt.value)
            canonical.writeLong(expiresAt.value)
            canonical.writeInt(maxHops)
            // The one-byte flag keeps an absent sequence distinct from every present value: absent
            // writes only false, while present writes true and then eight bytes.
            canonical.writeBoolean(originSequence != null)
            originSequence?.let { canonical.writeLong(it.value) }
            val payload = canonicalPayload.copyBytes()
            // The size prefix marks where the payload ends; for example, a 3-byte payload adds
            // four size bytes and then its three bytes.
            canonical.writeInt(payload.size)
            canonical.write(payload)
        }
        return output.toByteArray()
    }
}
