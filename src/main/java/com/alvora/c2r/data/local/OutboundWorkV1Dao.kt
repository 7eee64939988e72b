/*
 * Room DAO for the outbound_work table. Each state change is an UPDATE guarded by a
 * caller-supplied pending state code, so it returns the number of rows it changed. Zero means the
 * row was missing or had already left that state. Pending work is picked by readyPending and
 * counted with recordAttempt. It then either gets a retry through scheduleRetry or leaves pending
 * through markAcknowledged, markTerminal or expireDuePending. deleteOldTerminal purges finished
 * rows in bounded batches.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboundWorkV1Dao {
    /**
     * ABORT makes a duplicate primary key throw rather than replace the existing row. The return
     * value is the SQLite rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(work: OutboundWorkEntity): Long

    /**
     * Matches rows under either subject type code, so work for a record and for its facts is
     * removed in one statement. The result is the number of rows deleted.
     */
    @Query("DELETE FROM outbound_work WHERE record_id IN (:recordIds) AND record_subject_type_code IN (:recordSubjectTypeCode, :factSubjectTypeCode)")
    suspend fun deleteForRecords(
        recordIds: List<String>,
        recordSubjectTypeCode: String,
        factSubjectTypeCode: String,
    ): Int

    @Query(
        """
        UPDATE outbound_work
        SET attempts_started = attempts_started + 1,
            last_attempted_at_epoch_millis = :attemptedAtEpochMillis
        WHERE work_id = :workId AND work_state_code = :pendingStateCode
        """,
    )
    /**
     * Returns 0 without counting anything when the row is no longer pending.
     */
    suspend fun recordAttempt(workId: String, pendingStateCode: String, attemptedAtEpochMillis: Long): Int

    /**
     * Works as a compare-and-set on attempts_started. Say the caller read a count of 2 and another
     * recordAttempt has since raised it to 3. The WHERE clause then fails and 0 rows change, so a
     * stale retry cannot overwrite newer state. Setting the state and the count to the values
     * already required leaves both unchanged when the update matches.
     */
    @Query(
        """
        UPDATE outbound_work
        SET work_state_code = :pendingStateCode,
            attempts_started = :expectedAttemptCount,
            next_eligible_at_epoch_millis = :nextEligibleAtEpochMillis,
            last_failure_code = :failureCode
        WHERE work_id = :workId AND work_state_code = :pendingStateCode
          AND attempts_started = :expectedAttemptCount
        """,
    )
    suspend fun scheduleRetry(
        workId: String,
        pendingStateCode: String,
        expectedAttemptCount: Int,
        nextEligibleAtEpochMillis: Long,
        failureCode: String,
    ): Int

    /**
     * Clears last_failure_code so an acknowledged row carries no leftover failure from earlier
     * retries.
     */
    @Query(
        """
        UPDATE outbound_work
        SET work_state_code = :ackedStateCode,
            acknowledged_receipt_id = :receiptId,
            acknowledged_at_epoch_millis = :acknowledgedAtEpochMillis,
            last_failure_code = NULL
        WHERE work_id = :workId AND work_state_code = :pendingStateCode
        """,
    )
    suspend fun markAcknowledged(
        workId: String,
        pendingStateCode: String,
        ackedStateCode: String,
        receiptId: String,
        acknowledgedAtEpochMillis: Long,
    ): Int

    /**
     * The terminal state and failure code come from the caller. Only a pending row can be moved,
     * so a second call on the same row changes nothing.
     */
    @Query(
        """
        UPDATE outbound_work
        SET work_state_code = :terminalStateCode,
            last_failure_code = :failureCode
        WHERE work_id = :workId AND work_state_code = :pendingStateCode
        """,
    )
    suspend fun markTerminal(
        workId: String,
        pendingStateCode: String,
        terminalStateCode: String,
        failureCode: String,
    ): Int

    /**
     * Ordering by work_id keeps results stable between calls. Rows past the limit are not
     * returned.
     */
    @Query("SELECT * FROM outbound_work WHERE record_id = :recordId AND record_subject_type_code = :recordSubjectTypeCode ORDER BY work_id ASC LIMIT :limit")
    suspend fun forRecord(recordSubjectTypeCode: String, recordId: String, limit: Int): List<OutboundWorkEntity>

    /**
     * Allowed only while the row is pending and attempts_started is still 0. Once recordAttempt
     * has counted an attempt, the hop, receipt and route fields can no longer change, and this
     * update returns 0.
     */
    @Query(
        """
        UPDATE outbound_work
        SET work_state_code = :pendingStateCode,
            next_hop_code = :nextHopCode,
            next_hop_node_id = :nextHopNodeId,
            expected_receipt_id = :expectedReceiptId,
            message_layer_code = :messageLayerCode,
            urgency_rank = :urgency,
            route_revision = :routeRevision,
            hop_count = :hopCount,
            next_eligible_at_epoch_millis = :nextEligibleAtEpochMillis,
            last_failure_code = NULL
        WHERE work_id = :workId
          AND work_state_code = :pendingStateCode
          AND attempts_started = 0
        """,
    )
    suspend fun rebindPending(
        workId: String,
        pendingStateCode: String,
        nextHopCode: String,
        nextHopNodeId: String?,
        expectedReceiptId: String,
        messageLayerCode: String,
        urgency: Int,
        routeRevision: Long,
        hopCount: Int,
        nextEligibleAtEpochMillis: Long,
    ): Int

    /**
     * Returns null when no row has this work_id.
     */
    @Query("SELECT * FROM outbound_work WHERE work_id = :workId")
    suspend fun get(workId: String): OutboundWorkEntity?

    @Query(
        """
        SELECT * FROM outbound_work
        WHERE work_state_code = :pendingStateCode
          AND next_eligible_at_epoch_millis <= :nowEpochMillis
        ORDER BY next_eligible_at_epoch_millis ASC,
                 created_at_epoch_millis ASC
        LIMIT :limit
        """,
    )
    /**
     * The time bound is inclusive: a row due exactly at nowEpochMillis is returned. The earliest
     * eligible rows come first, with ties broken by creation time.
     */
    suspend fun readyPending(pendingStateCode: String, nowEpochMillis: Long, limit: Int): List<OutboundWorkEntity>

    /**
     * The subquery caps each run at limit rows, taking those with the earliest expiry first. Rows
     * with a null expiry never expire. COALESCE keeps any failure code already recorded and writes
     * failureCode only where none was set.
     */
    @Query(
        """
        UPDATE outbound_work
        SET work_state_code = :expiredStateCode,
            last_failure_code = COALESCE(last_failure_code, :failureCode)
        WHERE work_id IN (
            SELECT work_id FROM outbound_work
            WHERE work_state_code = :pendingStateCode
              AND expires_at_epoch_millis IS NOT NULL
              AND expires_at_epoch_millis <= :nowEpochMillis
            ORDER BY expires_at_epoch_millis ASC, work_id ASC
            LIMIT :limit
        )
        """,
    )
    suspend fun expireDuePending(
        pendingStateCode: String,
        expiredStateCode: String,
        nowEpochMillis: Long,
        failureCode: String,
        limit: Int,
    ): Int

    /**
     * Deletes at most limit rows in any of the given terminal states, oldest updated_at first.
     * This keeps each delete bounded.
     */
    @Query(
        """
        DELETE FROM outbound_work
        WHERE work_id IN (
            SELECT work_id FROM outbound_work
            WHERE work_state_code IN (:terminalStateCodes)
              AND updated_at_epoch_millis <= :beforeEpochMillis
            ORDER BY updated_at_epoch_millis ASC, work_id ASC
            LIMIT :limit
        )
        """,
    )
    suspend fun deleteOldTerminal(
        terminalStateCodes: List<String>,
        beforeEpochMillis: Long,
        limit: Int,
    ): Int

    /**
     * Counts every row, whatever its state.
     */
    @Query("SELECT COUNT(*) FROM outbound_work")
    suspend fun count(): Long

    /**
     * Keyset pagination: pass the last work_id of the previous page to get the next one. The loop
     * is done when a page returns fewer than limit rows.
     */
    @Query(
        """
        SELECT work_id, expires_at_epoch_millis, max_attempts, attempts_started
        FROM outbound_work
        WHERE work_id > :afterWorkId
        ORDER BY work_id ASC
        LIMIT :limit
        """,
    )
    suspend fun migrationCheckPage(afterWorkId: String, limit: Int): List<MigrationWorkCheckRow>
}
