/*
 * Room access for the custody, receipt and evidence-id tables: inserts skip rows whose primary key
 * already exists, lookups fetch one row by id, pageEvents reads a record's custody events in
 * (time, id) order, and the observe methods stream the newest rows. After the pair (1000, "b"),
 * pageEvents returns (1000, "c") and (1001, "a") but not (1000, "a").
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DeliveryEvidenceDao {
    /**
     * IGNORE turns a duplicate evidenceId into a no-op, and Room then returns -1 instead of a new
     * row id, so callers can tell duplicates apart.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEvidenceId(evidence: DeliveryEvidenceIdEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCustodyEvent(event: CustodyEventEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertReceiptEvent(event: ReceiptEventEntity): Long

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM delivery_evidence_ids WHERE evidenceId = :evidenceId")
    suspend fun getEvidenceId(evidenceId: String): DeliveryEvidenceIdEntity?

    @Query("SELECT * FROM custody_events WHERE eventId = :eventId")
    suspend fun getCustodyEvent(eventId: String): CustodyEventEntity?

    @Query("SELECT * FROM receipt_events WHERE receiptId = :receiptId")
    suspend fun getReceiptEvent(receiptId: String): ReceiptEventEntity?

    // Keyset pagination: resumes after the (time, id) pair of the last row seen.
    @Query("SELECT eventId AS evidenceId, eventHash AS evidenceHash, recordId, recordHash, eventTypeCode AS typeCode, observedByNodeId, relatedNodeId, occurredAtEpochMillis, externalReference AS externalReference, issuerSignature, issuerPublicKey FROM custody_events WHERE recordId = :recordId AND (occurredAtEpochMillis > :afterEpochMillis OR (occurredAtEpochMillis = :afterEpochMillis AND eventId > :afterEvidenceId)) ORDER BY occurredAtEpochMillis ASC, eventId ASC LIMIT :limit")
    suspend fun pageEvents(recordId: String, afterEpochMillis: Long, afterEvidenceId: String, limit: Int): List<DeliveryEvidenceRow>

    /**
     * Rows come newest first, unlike pageEvents, and Room re-runs the query and emits a fresh list
     * whenever custody_events changes.
     */
    @Query("SELECT * FROM custody_events WHERE recordId = :recordId ORDER BY occurredAtEpochMillis DESC LIMIT :limit")
    fun observeCustodyEvents(recordId: String, limit: Int): Flow<List<CustodyEventEntity>>

    /**
     * The same newest-first stream, over receipt_events.
     */
    @Query("SELECT * FROM receipt_events WHERE recordId = :recordId ORDER BY occurredAtEpochMillis DESC LIMIT :limit")
    fun observeReceiptEvents(recordId: String, limit: Int): Flow<List<ReceiptEventEntity>>
}
