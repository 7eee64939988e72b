/*
 * Room queries over delivery_fact_v1 for insert-once writes, lookup by receipt, a record's facts
 * in commit order, bulk deletion by record, and keyset-paged reads for migration checks.
 */
package com.alvora.c2r.data.local

@androidx.room.Dao
interface DeliveryFactV1Dao {
    /**
     * With IGNORE, a second insert with an existing receiptId keeps the stored row, and Room
     * returns -1 instead of a row id.
     */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.IGNORE)
    suspend fun insert(fact: DeliveryFactEntity): Long

    @androidx.room.Query("SELECT * FROM delivery_fact_v1 WHERE receiptId = :receiptId LIMIT 1")
    suspend fun get(receiptId: String): DeliveryFactEntity?

    @androidx.room.Query("SELECT * FROM delivery_fact_v1 WHERE recordId = :recordId ORDER BY committedAtEpochMillis ASC, receiptId ASC LIMIT :limit")
    suspend fun forRecord(recordId: String, limit: Int): List<DeliveryFactEntity>

    @androidx.room.Query("SELECT COUNT(*) FROM delivery_fact_v1")
    suspend fun count(): Long

    /** Delete all delivery-fact rows attached to the given record ids. */
    @androidx.room.Query("DELETE FROM delivery_fact_v1 WHERE recordId IN (:recordIds)")
    suspend fun deleteForRecords(recordIds: List<String>): Int

    /**
     * Keyset paging: pass the last receiptId of the previous page to read the next page in
     * receiptId order, with at most limit rows per page.
     */
    @androidx.room.Query(
        "SELECT receiptId, factTypeCode, recordId, contentHash, intendedRecipientCode, missionId, missionRevision " +
            "FROM delivery_fact_v1 WHERE receiptId > :afterReceiptId ORDER BY receiptId ASC LIMIT :limit",
    )
    suspend fun migrationCheckPage(afterReceiptId: String, limit: Int): List<MigrationFactCheckRow>
}
