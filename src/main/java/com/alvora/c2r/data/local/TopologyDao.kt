/*
 * Room access for the topology graph: unexpired edges and per-destination route candidates, each
 * written by whole-row replacement.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TopologyDao {

    /**
     * Expiry is checked against the now passed in at subscription. The Flow re-queries with that
     * same value on table changes, so edges that expire later stay listed until the query is
     * resubscribed.
     */
    @Query("SELECT * FROM topology_edges WHERE expiresAtEpochMillis > :nowEpochMillis ORDER BY confidencePermille DESC, lastObservedAtEpochMillis DESC LIMIT :limit")
    fun observeCurrentEdges(nowEpochMillis: Long, limit: Int): Flow<List<TopologyEdgeEntity>>

    /**
     * The selected route comes first; then higher confidence, fewer hops and routeId break ties.
     */
    @Query("SELECT * FROM route_candidates WHERE destinationNodeId = :destinationNodeId AND expiresAtEpochMillis > :nowEpochMillis ORDER BY selected DESC, confidencePermille DESC, hopCount ASC, routeId ASC LIMIT :limit")
    fun observeRoutes(destinationNodeId: String, nowEpochMillis: Long, limit: Int): Flow<List<RouteCandidateEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEdge(edge: TopologyEdgeEntity)

    /**
     * Any route with the same primary key is replaced as a whole row, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRoute(route: RouteCandidateEntity)
}
