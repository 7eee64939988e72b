/*
 * Appends signed delivery evidence to a Room database and pages it back out by record. Each append
 * runs in one transaction. The evidence must reference an already accepted record with a matching
 * hash. An evidence-id ledger row then decides between storing a new custody or receipt branch row
 * and comparing against the stored evidence. A conflicting replay under the same id leaves the
 * stored evidence in place and adds a quarantine row.
 */
package com.alvora.c2r.data.local

import androidx.room.withTransaction

import com.alvora.c2r.core.mesh.AuthorizedDeliveryEvidence
import com.alvora.c2r.core.mesh.DeliveryEvidenceRepository
import com.alvora.c2r.core.mesh.DuplicateDisposition
import com.alvora.c2r.core.mesh.EvidenceAppendResult
import com.alvora.c2r.core.mesh.EvidenceConflictPolicy
import com.alvora.c2r.core.mesh.EvidencePageRequest
import com.alvora.c2r.core.model.SignedDeliveryEvidence

class RoomDeliveryEvidenceRepository(
    private val database: OperationalDatabase,
) : DeliveryEvidenceRepository {

    /**
     * Any exception thrown inside the transaction block rolls back every write made so far, so a
     * failed append leaves no ledger, branch or quarantine row.
     */
    override suspend fun append(evidence: AuthorizedDeliveryEvidence): EvidenceAppendResult {
        val signed = evidence.evidence
        val event = signed.event
        val ledger = signed.toIdEntity()

        return database.withTransaction {
            // An unknown record or a differing record hash fails with IllegalArgumentException
            // before anything is inserted.
            val acceptedRecordHash = database.meshRecordDao().getRecordHash(event.recordId.value)
                ?: throw IllegalArgumentException("delivery evidence cannot reference an unknown record")
            require(acceptedRecordHash == event.recordHash.value) {
                "delivery evidence record hash does not match accepted record"
            }
            // The ledger row keyed by evidence id is the single uniqueness gate shared by both
            // branch tables.
            val rowId = database.deliveryEvidenceDao().insertEvidenceId(ledger)
            // -1 means the evidence id already exists and the insert was ignored
            if (rowId == INSERT_IGNORED) {
                val existingLedger = database.deliveryEvidenceDao().getEvidenceId(event.evidenceId.value)
                    ?: error("evidence-id insert was ignored without an existing primary-key row")
                val existing = loadEvidenceBranch(existingLedger)
                // The id is already taken here, so only a replay or a conflict is an expected
                // outcome.
                when (EvidenceConflictPolicy.classify(existing, signed)) {
                    DuplicateDisposition.IDEMPOTENT_REPLAY -> EvidenceAppendResult.Duplicate(existing)
                    DuplicateDisposition.CONFLICT_QUARANTINE -> {
                        // The stored evidence keeps its place as accepted; the incoming hash is
                        // kept only as the observed value, and the incoming hash also keys the
                        // quarantine row.
                        database.quarantineDao().insert(
                            QuarantinedRecordEntity(
                                quarantineId = evidenceConflictQuarantineId(event.evidenceHash.value),
                                recordId = event.recordId.value,
                                acceptedHash = existing.event.evidenceHash.value,
                                observedHash = event.evidenceHash.value,
                                reasonCode = EVIDENCE_HASH_CONFLICT,
                                sourceNodeId = event.observedBy.value,
                                observedAtEpochMillis = event.observedAt.value,
                                metadataCanonical = null,
                            ),
                        )
                        EvidenceAppendResult.ConflictQuarantined(existing, signed)
                    }
                    // Reaching NEW breaks the ledger invariant, so it throws and rolls the
                    // transaction back.
                    DuplicateDisposition.NEW -> error("ignored insert cannot classify as new delivery evidence")
                }
            } else {
                // The branch row is written only after a fresh ledger row, inside the same
                // transaction.
                insertEvidenceBranch(signed)
                EvidenceAppendResult.Inserted(signed)
            }
        }
    }

    /**
     * Keyset paging after the cursor's observedAt and evidence id; with no cursor, observedAt
     * defaults to 0.
     */
    override suspend fun eventsFor(request: EvidencePageRequest): List<SignedDeliveryEvidence> {
        val after = request.after
        return database.deliveryEvidenceDao().pageEvents(
            recordId = request.recordId.value,
            afterEpochMillis = after?.observedAt?.value ?: 0L,
            afterEvidenceId = after?.evidenceId?.value.orEmpty(),
            limit = request.limit,
        ).map { it.toDomain() }
    }

    private suspend fun insertEvidenceBranch(evidence: SignedDeliveryEvidence) {
        val branchRowId = when (evidence.branchCode()) {
            CUSTODY_BRANCH -> database.deliveryEvidenceDao().insertCustodyEvent(evidence.toCustodyEntity())
            RECEIPT_BRANCH -> database.deliveryEvidenceDao().insertReceiptEvent(evidence.toReceiptEntity())
            else -> error("unsupported evidence branch")
        }
        // A fresh ledger id colliding in a branch table means the tables disagree, so check throws
        // and the append rolls back.
        check(branchRowId != INSERT_IGNORED) { "new evidence ledger row collided with an existing branch row" }
    }

    /**
     * Rebuilds the stored evidence from whichever branch table the ledger row names, failing if
     * that row is missing or the code is unknown.
     */
    private suspend fun loadEvidenceBranch(ledger: DeliveryEvidenceIdEntity): SignedDeliveryEvidence =
        when (ledger.branchCode) {
            CUSTODY_BRANCH -> checkNotNull(database.deliveryEvidenceDao().getCustodyEvent(ledger.evidenceId)) {
                "custody evidence ledger points to a missing branch row"
            }.toDomain()
            RECEIPT_BRANCH -> checkNotNull(database.deliveryEvidenceDao().getReceiptEvent(ledger.evidenceId)) {
                "receipt evidence ledger points to a missing branch row"
            }.toDomain()
            else -> error("unsupported stored delivery evidence branch ${ledger.branchCode}")
        }
}
