/*
 * Declares operations on gateway state and mission revisions. The observe methods return Flows of
 * lists capped by limit, and some also take a target node or the current time. The suspend methods
 * upsert a gateway state, read the latest revision of one mission or insert a revision.
 */
package com.alvora.c2r.data.local

import kotlinx.coroutines.flow.Flow

interface GatewayMissionDao {
    fun observeCapableGateways(limit: Int): Flow<List<GatewayStateEntity>>

    fun observeGatewayActive(limit: Int): Flow<List<GatewayStateEntity>>

    fun observeW0Gateways(nowEpochMillis: Long, limit: Int): Flow<List<GatewayStateEntity>>

    suspend fun upsertGatewayState(state: GatewayStateEntity)

    fun observeActiveMissions(
        targetNodeId: String,
        nowEpochMillis: Long,
        limit: Int,
    ): Flow<List<MissionRevisionEntity>>

    suspend fun latestMissionRevision(missionId: String): MissionRevisionEntity?

    suspend fun insertMissionRevision(revision: MissionRevisionEntity): Long
}
