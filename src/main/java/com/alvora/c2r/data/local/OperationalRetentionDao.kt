/*
 * Declares Room delete queries that prune expired or finished rows from eight tables in bounded
 * batches. Each query selects at most batchSize rowids, earliest deadline or update first, and
 * deletes them. It returns the number of rows removed, so a result below batchSize means no
 * matching rows were left at that moment.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Query

@Dao
interface OperationalRetentionDao {

    /**
     * SQLite accepts LIMIT on DELETE only when built with SQLITE_ENABLE_UPDATE_DELETE_LIMIT;
     * selecting rowids in a subquery bounds the batch without that option, which requires a rowid
     * table. A row expiring exactly at nowEpochMillis is deleted.
     */
    @Query(
        """
        DELETE FROM handled_message_ids
        WHERE rowid IN (
            SELECT rowid
            FROM handled_message_ids
            WHERE expiresAtEpochMillis <= :nowEpochMillis
            ORDER BY expiresAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteExpiredHandledIds(nowEpochMillis: Long, batchSize: Int): Int

    /**
     * observedAtEpochMillis orders rows that share a deadline, which keeps the batch choice
     * stable; the link and topology queries below follow the same pattern.
     */
    @Query(
        """
        DELETE FROM peer_observations
        WHERE rowid IN (
            SELECT rowid
            FROM peer_observations
            WHERE validUntilEpochMillis <= :nowEpochMillis
            ORDER BY validUntilEpochMillis ASC, observedAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteExpiredPeerObservations(nowEpochMillis: Long, batchSize: Int): Int

    @Query(
        """
        DELETE FROM link_observations
        WHERE rowid IN (
            SELECT rowid
            FROM link_observations
            WHERE validUntilEpochMillis <= :nowEpochMillis
            ORDER BY validUntilEpochMillis ASC, observedAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteExpiredLinkObservations(nowEpochMillis: Long, batchSize: Int): Int

    @Query(
        """
        DELETE FROM topology_edge_observations
        WHERE rowid IN (
            SELECT rowid
            FROM topology_edge_observations
            WHERE validUntilEpochMillis <= :nowEpochMillis
            ORDER BY validUntilEpochMillis ASC, observedAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteExpiredTopologyEdges(nowEpochMillis: Long, batchSize: Int): Int

    /**
     * Routes that share a deadline are taken in order of lastChangedAtEpochMillis.
     */
    @Query(
        """
        DELETE FROM routing_routes
        WHERE rowid IN (
            SELECT rowid
            FROM routing_routes
            WHERE validUntilEpochMillis <= :nowEpochMillis
            ORDER BY validUntilEpochMillis ASC, lastChangedAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteExpiredRoutes(nowEpochMillis: Long, batchSize: Int): Int

    /**
     * Room expands terminalStateCodes into one placeholder per entry, so an empty list matches no
     * rows. The time bound is strict, unlike the expiry queries above: an item updated exactly at
     * beforeEpochMillis is kept.
     */
    @Query(
        """
        DELETE FROM outbound_outbox
        WHERE rowid IN (
            SELECT rowid
            FROM outbound_outbox
            WHERE stateCode IN (:terminalStateCodes)
              AND updatedAtEpochMillis < :beforeEpochMillis
            ORDER BY updatedAtEpochMillis ASC, id ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteTerminalOutboxItems(
        terminalStateCodes: List<String>,
        beforeEpochMillis: Long,
        batchSize: Int,
    ): Int

    /**
     * Uses the same state filter, strict bound and id tie-break as the outbox query.
     */
    @Query(
        """
        DELETE FROM notification_outbox
        WHERE rowid IN (
            SELECT rowid
            FROM notification_outbox
            WHERE stateCode IN (:terminalStateCodes)
              AND updatedAtEpochMillis < :beforeEpochMillis
            ORDER BY updatedAtEpochMillis ASC, id ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteTerminalNotifications(
        terminalStateCodes: List<String>,
        beforeEpochMillis: Long,
        batchSize: Int,
    ): Int

    /**
     * Only unresolved entries are removed; a row with resolvedAtEpochMillis set is never deleted
     * by this query, however old its expiry.
     */
    @Query(
        """
        DELETE FROM quarantined_messages
        WHERE rowid IN (
            SELECT rowid
            FROM quarantined_messages
            WHERE resolvedAtEpochMillis IS NULL
              AND expiresAtEpochMillis < :beforeEpochMillis
            ORDER BY expiresAtEpochMillis ASC, receivedAtEpochMillis ASC
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteOldQuarantineMetadata(beforeEpochMillis: Long, batchSize: Int): Int
}
