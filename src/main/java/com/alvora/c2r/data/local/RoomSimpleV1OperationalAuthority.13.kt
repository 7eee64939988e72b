package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {

    // Checks records, delivery facts, outbound work and mission revisions of an import
    // batch against each other and against stored state; returns the first conflict found.
    private suspend fun preflightImport(
        batch: SimpleV1ImportBatch,
    ): ImportPreflightRejection? {
        // Holds the first occurrence of each record id in the batch; the fact, work and revision
        // checks below look here before the database, so a batch may reference its own new
        // records.
        val records = LinkedHashMap<RecordId, SimpleV1Record>()
        for (record in batch.records) {
            val rejection = { code: String, existingHash: ContentHash? ->
                ImportPreflightRejection(
                    record.recordId,
                    existingHash,
                    record.contentHash,
                    record.originNodeId,
                    code,
                )
            }
            // Runs before the duplicate check, so a record whose hash does not match its canonical
            // form is rejected even when an identical id was already accepted; the stored hash, if
            // any, is reported alongside.
            if (!SimpleV1RecordCanonicalV1.validate(record)) {
                return rejection(
                    "SIMPLE_V1_CANONICAL_RECORD_HASH_MISMATCH",
                    database.operationalRecordV1Dao().contentHash(record.recordId.value)
                        ?.let(::ContentHash),
                )
            }
            val priorInBatch = records[record.recordId]
            // A repeated id with the same hash is allowed and keeps the first copy; only a
            // differing hash is a conflict.
            if (priorInBatch == null) records[record.recordId] = record
            if (priorInBatch != null && priorInBatch.contentHash != record.contentHash) {
                return rejection("SIMPLE_V1_RECORD_HASH_CONFLICT", priorInBatch.contentHash)
            }
            val stored = database.operationalRecordV1Dao().get(record.recordId.value)
            if (stored != null && ContentHash(stored.contentHash) != record.contentHash) {
                return rejection("SIMPLE_V1_RECORD_HASH_CONFLICT", ContentHash(stored.contentHash))
            }
        }
        val receiptIdentities = LinkedHashMap<ReceiptId, DeliveryFact>()
        for (fact in batch.deliveryFacts) {
            // Batch records take precedence over stored ones; since the record loop rejected any
            // hash disagreement, both give the same hash here.
            val parent = records[fact.recordId]
                ?: database.operationalRecordV1Dao().get(fact.recordId.value)?.toDomain()
            if (parent == null) {
                return ImportPreflightRejection(
                    fact.recordId,
                    null,
                    null,
                    null,
                    "IMPORT_FACT_PARENT_MISSING",
                )
            }
            if (parent.contentHash != fact.contentHash) {
                return ImportPreflightRejection(
                    fact.recordId, parent.contentHash, fact.contentHash,
                    fact.issuerNodeId, "IMPORT_FACT_HASH_MISMATCH",
                )
            }
            val priorFact = receiptIdentities[fact.receiptId]
            // Repeated receipt ids are allowed only when hasSameIdentityAs holds against the first
            // one kept.
            if (priorFact == null) receiptIdentities[fact.receiptId] = fact
            if (priorFact != null && !priorFact.hasSameIdentityAs(fact)) {
                return ImportPreflightRejection(
                    fact.recordId, null, null, null, "SIMPLE_V1_RECEIPT_ID_CONFLICT"
                )
            }
            val storedFact = database.deliveryFactV1Dao().get(fact.receiptId.value)?.toDomain()
            if (storedFact != null && !storedFact.hasSameIdentityAs(fact)) {
                return ImportPreflightRejection(
                    fact.recordId, null, null, null, "SIMPLE_V1_RECEIPT_ID_CONFLICT"
                )
            }
        }
        val workAtoms = LinkedHashMap<OutboundWorkId, OutboundWork>()
        for (work in batch.outboundWork) {
            val priorWork = workAtoms[work.workId]
            if (priorWork == null) workAtoms[work.workId] = work
            // Compared by equals on the whole work item, not only by id.
            if (priorWork != null && priorWork != work) {
                return ImportPreflightRejection(
                    (work.subject as? OutboundSubject.Record)?.recordId,
                    null,
                    null,
                    null,
                    "IMPORT_WORK_ID_CONFLICT",
                )
            }
            // Record subjects may come from any batch record; fact subjects only from facts that
            // passed the checks above, because the fact loop returns on the first failure.
            val subjectExists = when (val subject = work.subject) {
                is OutboundSubject.Record ->
                    records.containsKey(subject.recordId) ||
                        database.operationalRecordV1Dao().get(subject.recordId.value) != null
                is OutboundSubject.Fact ->
                    receiptIdentities.containsKey(subject.receiptId) ||
                        database.deliveryFactV1Dao().get(subject.receiptId.value) != null
            }
            if (!subjectExists) {
                return ImportPreflightRejection(
                    (work.subject as? OutboundSubject.Record)?.recordId, null, null, null,
                    "IMPORT_WORK_SUBJECT_MISSING",
                )
            }
        }
        val revisions = LinkedHashMap<Pair<MissionId, Int>, MissionRevision>()
        for (revision in batch.missionRevisions) {
            val assignment = records[revision.assignmentRecordId]
                ?: database.operationalRecordV1Dao().get(revision.assignmentRecordId.value)?.toDomain()
                ?: return ImportPreflightRejection(
                    revision.assignmentRecordId, null, null, null, "MISSION_ASSIGNMENT_MISSING"
                )
            // Both hash slots carry the assignment's own hash, as no incoming hash applies.
            if (assignment.recordType != RecordType.MISSION) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId, assignment.contentHash, assignment.contentHash,
                    assignment.originNodeId, "MISSION_ASSIGNMENT_TYPE_CONFLICT",
                )
            }
            // A revision is identified by mission id plus revision number, so one mission may hold
            // many revisions.
            val key = revision.missionId to revision.revision
            val prior = revisions[key]
            if (prior == null) revisions[key] = revision
            // && binds tighter than ||, so each prior != null guards only its own comparison; the
            // rejection fires only when an earlier entry with the same key differs in assignment,
            // help node or rescue node.
            if (prior != null &&
                prior.assignmentRecordId != revision.assignmentRecordId ||
                prior != null &&
                prior.helpNodeId != revision.helpNodeId ||
                prior != null &&
                prior.rescueNodeId != revision.rescueNodeId
            ) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId, null, null, null, "MISSION_REVISION_CONFLICT"
                )
            }
            val storedRevision = database.missionRevisionV1Dao().get(
                revision.missionId.value,
                revision.revision,
            )
            if (storedRevision != null &&
                (
                    storedRevision.assignmentRecordId != revision.assignmentRecordId.value ||
                        storedRevision.helpNodeId != revision.helpNodeId.value ||
                        storedRevision.rescueNodeId != revision.rescueNodeId.value
                    )
            ) {
                return ImportPreflightRejection(
                    revision.assignmentRecordId,
                    assignment.contentHash,
                    assignment.contentHash,
                    assignment.originNodeId,
                    "MISSION_REVISION_CONFLICT",
                )
            }
        }
        // Null means the whole batch is consistent; this function never writes.
        return null
    }

}
