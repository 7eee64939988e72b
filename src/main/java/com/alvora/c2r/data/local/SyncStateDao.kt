/*
 * Room access for sync progress, held as per-origin cursors for each peer plus one scheduling row
 * per peer. Cursors are read, inserted if absent, then advanced or touched by update queries that
 * report how many rows matched. Peer state is replaced whole and polled for peers whose retry time
 * has passed.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncStateDao {

    @Query("SELECT * FROM sync_cursors WHERE peerNodeId = :peerNodeId ORDER BY originNodeId ASC LIMIT :limit")
    fun observePeerCursors(peerNodeId: String, limit: Int): Flow<List<SyncCursorEntity>>

    @Query("SELECT * FROM sync_peer_state WHERE peerNodeId = :peerNodeId")
    fun observePeerState(peerNodeId: String): Flow<SyncPeerStateEntity?>

    @Query("SELECT * FROM sync_cursors WHERE peerNodeId = :peerNodeId AND originNodeId = :originNodeId AND originIncarnationId = :originIncarnationId LIMIT 1")
    suspend fun getCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String,
    ): SyncCursorEntity?

    @Query("SELECT * FROM sync_peer_state WHERE peerNodeId = :peerNodeId LIMIT 1")
    suspend fun getPeerState(peerNodeId: String): SyncPeerStateEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCursor(cursor: SyncCursorEntity): Long

    /**
     * The sequence uses MAX so it never moves back: a stored 40 with 35 passed stays 40, while 50
     * passed gives 50. The summary hash is overwritten even when null.
     */
    @Query(
        "UPDATE sync_cursors " +
            "SET lastKnownHighestSequence = MAX(lastKnownHighestSequence, :contiguousSequence), " +
            "remoteSummaryHash = :summaryHash, " +
            "lastSuccessfulSyncAtEpochMillis = :updatedAtEpochMillis, " +
            "updatedAtEpochMillis = :updatedAtEpochMillis " +
            "WHERE peerNodeId = :peerNodeId AND originNodeId = :originNodeId AND originIncarnationId = :originIncarnationId",
    )
    /**
     * Returns the number of rows changed, which is 0 when no cursor row matches yet.
     */
    suspend fun advanceCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String,
        contiguousSequence: Long,
        summaryHash: String?,
        updatedAtEpochMillis: Long,
    ): Int

    @Query(
        "UPDATE sync_cursors " +
            "SET lastSuccessfulSyncAtEpochMillis = :updatedAtEpochMillis, updatedAtEpochMillis = :updatedAtEpochMillis " +
            "WHERE peerNodeId = :peerNodeId AND originNodeId = :originNodeId AND originIncarnationId = :originIncarnationId",
    )
    suspend fun touchCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String,
        contiguousSequence: Long,
        updatedAtEpochMillis: Long,
    ): Int

    /**
     * REPLACE swaps the whole row keyed by peerNodeId, so every field must be supplied, not just
     * the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPeerState(state: SyncPeerStateEntity)

    /**
     * A null retry time counts as eligible. Never-attempted peers sort as time 0 and so come
     * first, then the oldest attempts.
     */
    @Query(
        "SELECT * FROM sync_peer_state WHERE nextEligibleAtEpochMillis IS NULL OR nextEligibleAtEpochMillis <= :nowEpochMillis " +
            "ORDER BY COALESCE(lastAttemptAtEpochMillis, 0) ASC LIMIT :limit",
    )
    suspend fun eligiblePeers(nowEpochMillis: Long, limit: Int): List<SyncPeerStateEntity>
}
