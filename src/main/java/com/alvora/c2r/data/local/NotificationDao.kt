/*
 * Room access calls for a notification outbox and a handled-ID table: conflict-skipping inserts,
 * an existence check, a due-rows query and a guarded state update.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NotificationDao {
    /**
     * IGNORE leaves an existing conflicting row unchanged instead of replacing it, so a repeated
     * enqueue keeps its current state and attempt count.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(notification: NotificationOutboxEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun markHandled(handled: NotificationHandledIdEntity): Long

    @Query("SELECT EXISTS(SELECT 1 FROM notification_handled_ids WHERE handledId = :handledId)")
    suspend fun wasHandled(handledId: String): Boolean

    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Query(
        """
        SELECT * FROM notification_outbox
        WHERE stateCode IN (:readyStateCodes)
          AND nextAttemptAtEpochMillis <= :nowEpochMillis
        ORDER BY createdAtEpochMillis ASC, notificationId ASC
        LIMIT :limit
        """,
    )
    /**
     * Returns rows whose state is in the list and whose retry time has passed, oldest first with
     * notificationId breaking ties, capped at limit.
     */
    suspend fun readyNotifications(
        readyStateCodes: List<String>,
        nowEpochMillis: Long,
        limit: Int,
    ): List<NotificationOutboxEntity>

    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Query(
        """
        UPDATE notification_outbox
        SET stateCode = :stateCode,
            attemptCount = attemptCount + 1,
            nextAttemptAtEpochMillis = :nextAttemptAtEpochMillis,
            lastFailureCode = :failureCode
        WHERE notificationId = :notificationId
          AND stateCode IN (:expectedStateCodes)
        """,
    )
    /**
     * Works as compare-and-set: the row changes only if its current state is among
     * expectedStateCodes, and the returned count is 0 when it is not; attemptCount always rises on
     * a match.
     */
    suspend fun transition(
        notificationId: String,
        expectedStateCodes: List<String>,
        stateCode: String,
        nextAttemptAtEpochMillis: Long,
        failureCode: String?,
    ): Int
}
