/*
 * Room DAO for outbox_item rows. readyItems selects due items, markInFlight claims one and counts
 * the attempt, and reschedule or markTerminal then settles it. Every update checks the expected
 * current state and returns the number of rows changed. A result of 0 tells the caller another
 * path already moved the item.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * A duplicate outbox_id throws instead of replacing the stored item.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: OutboxItemEntity): Long

    /**
     * Room re-emits the count whenever outbox_item changes, so collectors see active totals
     * without polling.
     */
    @Query("SELECT COUNT(*) FROM outbox_item WHERE state_code IN (:activeStateCodes)")
    fun observeActiveCount(activeStateCodes: List<String>): Flow<Int>

    @Query("SELECT * FROM outbox_item WHERE outbox_id = :outboxId")
    suspend fun get(outboxId: String): OutboxItemEntity?

    @Query(
        """
        SELECT * FROM outbox_item
        WHERE state_code IN (:eligibleStateCodes)
          AND next_attempt_at_epoch_millis <= :nowEpochMillis
        ORDER BY priority_rank ASC,
                 next_attempt_at_epoch_millis ASC,
                 created_at_epoch_millis ASC,
                 outbox_id ASC
        LIMIT :limit
        """,
    )
    /**
     * A lower priority_rank is served first, then the earlier due time, then creation time.
     * outbox_id makes the order fully deterministic.
     */
    suspend fun readyItems(
        eligibleStateCodes: List<String>,
        nowEpochMillis: Long,
        limit: Int,
    ): List<OutboxItemEntity>

    @Query(
        """
        UPDATE outbox_item
        SET state_code = :inFlightStateCode,
            attempt_count = attempt_count + 1,
            last_attempt_at_epoch_millis = :attemptedAtEpochMillis,
            last_failure_code = NULL
        WHERE outbox_id = :outboxId AND state_code IN (:expectedStateCodes)
        """,
    )
    /**
     * Increments attempt_count and clears last_failure_code when the item leaves any expected
     * state.
     */
    suspend fun markInFlight(
        outboxId: String,
        expectedStateCodes: List<String>,
        inFlightStateCode: String,
        attemptedAtEpochMillis: Long,
    ): Int

    @Query(
        """
        UPDATE outbox_item
        SET state_code = :readyStateCode,
            next_attempt_at_epoch_millis = :nextAttemptAtEpochMillis,
            last_failure_code = :failureCode
        WHERE outbox_id = :outboxId AND state_code = :expectedStateCode
        """,
    )
    /**
     * Accepts exactly one expected state, unlike markInFlight and markTerminal. It records
     * failureCode and sets the next due time.
     */
    suspend fun reschedule(
        outboxId: String,
        expectedStateCode: String,
        readyStateCode: String,
        nextAttemptAtEpochMillis: Long,
        failureCode: String,
    ): Int

    @Query(
        """
        UPDATE outbox_item
        SET state_code = :terminalStateCode,
            last_failure_code = :failureCode
        WHERE outbox_id = :outboxId AND state_code IN (:expectedStateCodes)
        """,
    )
    /**
     * Because failureCode is nullable, passing null ends the item with no failure code stored.
     */
    suspend fun markTerminal(
        outboxId: String,
        expectedStateCodes: List<String>,
        terminalStateCode: String,
        failureCode: String?,
    ): Int
}
