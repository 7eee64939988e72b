/*
 * Room DAO for the nodes and public_profiles tables. REPLACE inserts act as upserts. Recent nodes
 * and a single profile are observed as Flows that emit again when those tables change, and get
 * fetches one node whose nodeIdHex equals the given id.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NodeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(node: NodeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: PublicProfileEntity)

    @Query("SELECT * FROM nodes ORDER BY lastSeenAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<NodeEntity>>

    @Query("SELECT * FROM public_profiles WHERE nodeId = :nodeId LIMIT 1")
    fun observeProfile(nodeId: String): Flow<PublicProfileEntity?>

    @Query("SELECT * FROM nodes WHERE nodeIdHex = :nodeId LIMIT 1")
    suspend fun get(nodeId: String): NodeEntity?
}
