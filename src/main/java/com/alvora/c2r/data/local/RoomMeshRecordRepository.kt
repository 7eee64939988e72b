/*
 * Stores verified mesh records in the Room operational database and decides, inside one
 * transaction, whether an incoming record is inserted, treated as a replay or quarantined.
 * acceptRecord first checks the admission policy, then tries an insert that the DAO may ignore. An
 * ignored insert leads to a lookup by record id and, if none is found, by origin node, incarnation
 * and sequence. A sequence clash is always quarantined, while an id clash is classified by
 * RecordConflictPolicy. find reads one record by id.
 */
package com.alvora.c2r.data.local

import androidx.room.withTransaction

import com.alvora.c2r.core.mesh.DuplicateDisposition
import com.alvora.c2r.core.mesh.MeshRecordRepository
import com.alvora.c2r.core.mesh.RecordAdmissionPolicy
import com.alvora.c2r.core.mesh.RecordConflictPolicy
import com.alvora.c2r.core.mesh.RecordStoreResult
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MeshRecord
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.protocol.VerifiedMeshRecord

internal class RoomMeshRecordRepository(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : MeshRecordRepository {
    override suspend fun acceptRecord(record: VerifiedMeshRecord): RecordStoreResult {
        val acceptedRecord = record.record
        val acceptedAt = clock.now()
        // Admission runs before the transaction opens, so a rejected record writes nothing. The
        // same acceptedAt value is stored on the entity and reused as the quarantine observation
        // time.
        RecordAdmissionPolicy.rejection(acceptedRecord.envelope, acceptedAt)?.let {
            return RecordStoreResult.Rejected(acceptedRecord, it)
        }
        val entity = acceptedRecord.toEntity(acceptedAt)
        return database.withTransaction {
            val insertedId = database.meshRecordDao().insertEnvelope(entity)
            // Any result other than INSERT_IGNORED means the row was written, so the record counts
            // as new.
            if (insertedId != INSERT_IGNORED) {
                return@withTransaction RecordStoreResult.Inserted(acceptedRecord)
            }
            val existingById =
                database.meshRecordDao()
                    .getEnvelope(acceptedRecord.envelope.recordId.value)
                    ?.toDomain()
            // The origin sequence is only consulted when no stored record shares the id.
            val existingBySequence =
                if (existingById == null) {
                    database.meshRecordDao()
                        .getEnvelopeByOriginSequence(
                            acceptedRecord.envelope.originNodeId.value,
                            acceptedRecord.envelope.originIncarnationId.value,
                            acceptedRecord.envelope.originSequence.value,
                        )
                        ?.toDomain()
                } else {
                    null
                }
            // If neither lookup finds a row, the ignored insert has no explained cause, and the
            // error aborts the transaction.
            val existing =
                existingById
                    ?: existingBySequence
                    ?: error("record insert was ignored without an id or origin-sequence conflict")
            // A different record id that claims an already used origin slot bypasses
            // RecordConflictPolicy. It is quarantined with the stored hash recorded as accepted
            // and the incoming hash as observed. The metadata joins the incarnation and sequence
            // with a colon.
            if (existingBySequence != null) {
                database.quarantineDao().insert(
                    QuarantinedRecordEntity(
                        quarantineId = sequenceConflictQuarantineId(acceptedRecord.recordHash.value),
                        recordId = acceptedRecord.envelope.recordId.value,
                        acceptedHash = existing.recordHash.value,
                        observedHash = acceptedRecord.recordHash.value,
                        reasonCode = ORIGIN_SEQUENCE_CONFLICT,
                        sourceNodeId = acceptedRecord.envelope.originNodeId.value,
                        observedAtEpochMillis = entity.acceptedAtEpochMillis,
                        metadataCanonical =
                            "${acceptedRecord.envelope.originIncarnationId}:" +
                                acceptedRecord.envelope.originSequence,
                    ),
                )
                return@withTransaction RecordStoreResult.ConflictQuarantined(existing, acceptedRecord)
            }
            when (RecordConflictPolicy.classify(existing, acceptedRecord)) {
                // An ignored insert means a stored row exists, so NEW would contradict the insert
                // outcome and is raised as an error instead.
                DuplicateDisposition.NEW -> error("ignored insert cannot classify as a new record")
                // An idempotent replay returns the stored copy and writes nothing further.
                DuplicateDisposition.IDEMPOTENT_REPLAY -> RecordStoreResult.Duplicate(existing)
                DuplicateDisposition.CONFLICT_QUARANTINE -> {
                    // The quarantine id comes from the incoming hash, so the same conflicting
                    // record seen again yields the same id.
                    database.quarantineDao().insert(
                        QuarantinedRecordEntity(
                            quarantineId = recordConflictQuarantineId(acceptedRecord.recordHash.value),
                            recordId = acceptedRecord.envelope.recordId.value,
                            acceptedHash = existing.recordHash.value,
                            observedHash = acceptedRecord.recordHash.value,
                            reasonCode = RECORD_HASH_CONFLICT,
                            sourceNodeId = acceptedRecord.envelope.originNodeId.value,
                            observedAtEpochMillis = entity.acceptedAtEpochMillis,
                            metadataCanonical = null,
                        ),
                    )
                    RecordStoreResult.ConflictQuarantined(existing, acceptedRecord)
                }
            }
        }
    }

    /**
     * Reads outside any transaction and returns null when no envelope has that id.
     */
    override suspend fun find(recordId: RecordId): MeshRecord? =
        database.meshRecordDao().getEnvelope(recordId.value)?.toDomain()
}
