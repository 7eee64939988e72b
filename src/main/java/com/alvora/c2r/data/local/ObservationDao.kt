/*
 * Room DAO that writes peer and link observations and reads them back, as a live stream of recent
 * peers or a one-shot link history between two nodes.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ObservationDao {
    /**
     * REPLACE overwrites a row with a conflicting key, and the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPeerObservation(observation: PeerObservationEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLinkObservation(observation: LinkObservationEntity): Long

    @Query(
        """
        SELECT * FROM peer_observations
        WHERE observedAtEpochMillis >= :nowEpochMillis
        ORDER BY observedAtEpochMillis DESC
        LIMIT :limit
        """,
    )
    /**
     * The Flow re-emits whenever the table changes, but nowEpochMillis stays fixed for each call.
     */
    fun observeCurrentPeers(
        nowEpochMillis: Long,
        limit: Int,
    ): Flow<List<PeerObservationEntity>>

    @Query(
        """
        SELECT * FROM link_observations
        WHERE (fromNodeId = :fromNodeId AND toNodeId = :toNodeId)
           OR (fromNodeId = :toNodeId AND toNodeId = :fromNodeId)
        ORDER BY observedAtEpochMillis DESC
        LIMIT :limit
        """,
    )
    /**
     * The query matches both directions, so A-to-B and B-to-A rows come back in one newest-first
     * list.
     */
    suspend fun latestLinkHistory(
        fromNodeId: String,
        toNodeId: String,
        limit: Int,
    ): List<LinkObservationEntity>
}
