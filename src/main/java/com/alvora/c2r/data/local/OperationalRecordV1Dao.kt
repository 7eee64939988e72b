/*
 * Room queries over the operational records table. They count rows, insert, look up one record or
 * the most recent ones, page through records for migration checks, and find expired records that
 * have no pending outbound work so their ids can be passed to deleteByIds.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OperationalRecordV1Dao {
    @Query("SELECT COUNT(*) FROM ${DatabaseNames.OPERATIONAL_RECORDS}")
    suspend fun count(): Long

    /**
     * Uses Room's default ABORT conflict strategy, so a duplicate recordId makes the insert fail;
     * the returned Long is the SQLite rowid.
     */
    @Insert
    suspend fun insert(record: OperationalRecordEntity): Long

    @Query("SELECT * FROM ${DatabaseNames.OPERATIONAL_RECORDS} WHERE recordId = :recordId")
    suspend fun get(recordId: String): OperationalRecordEntity?

    @Query("SELECT contentHash FROM ${DatabaseNames.OPERATIONAL_RECORDS} WHERE recordId = :recordId")
    suspend fun contentHash(recordId: String): String?

    @Query("SELECT * FROM ${DatabaseNames.OPERATIONAL_RECORDS} ORDER BY createdAtEpochMillis DESC, recordId DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<OperationalRecordEntity>

    /**
     * Keyset paging: each call returns up to limit rows whose recordId is strictly greater than
     * the given one, in recordId order. Passing the last id of one page fetches the next page with
     * no rows repeated or skipped.
     */
    @Query("SELECT * FROM ${DatabaseNames.OPERATIONAL_RECORDS} WHERE recordId > :afterRecordId ORDER BY recordId LIMIT :limit")
    suspend fun migrationCheckPage(
        afterRecordId: String,
        limit: Int,
    ): List<MigrationRecordCheckRow>

    /**
     * A record qualifies if it expired at or before the cutoff and no pending outbound work
     * targets it. That includes work aimed at the record itself and work aimed at a delivery fact
     * whose recordId or parentRecordId is this record.
     */
    @Query(
        """
        SELECT recordId FROM ${DatabaseNames.OPERATIONAL_RECORDS} AS record
        WHERE record.expiresAtEpochMillis <= :beforeEpochMillis
          AND NOT EXISTS (
            SELECT 1 FROM ${DatabaseNames.OUTBOUND_WORK} AS work
            WHERE work.subjectType = :recordSubjectTypeCode
              AND work.subjectId = record.recordId
              AND work.stateCode = :pendingStateCode
          )
          AND NOT EXISTS (
            SELECT 1 FROM ${DatabaseNames.OUTBOUND_WORK} AS work
            INNER JOIN ${DatabaseNames.DELIVERY_FACTS} AS fact ON fact.factId = work.subjectId
            WHERE work.subjectType = :factSubjectTypeCode
              AND work.stateCode = :pendingStateCode
              AND (fact.recordId = record.recordId OR fact.parentRecordId = record.recordId)
          )
        ORDER BY record.recordId
        LIMIT :limit
        """,
    )
    suspend fun expiredRetentionCandidates(
        beforeEpochMillis: Long,
        pendingStateCode: String,
        recordSubjectTypeCode: String,
        factSubjectTypeCode: String,
        limit: Int,
    ): List<String>

    /**
     * Returns the number of rows removed; ids that are not present are ignored.
     */
    @Query("DELETE FROM ${DatabaseNames.OPERATIONAL_RECORDS} WHERE recordId IN (:recordIds)")
    suspend fun deleteByIds(recordIds: List<String>): Int
}
