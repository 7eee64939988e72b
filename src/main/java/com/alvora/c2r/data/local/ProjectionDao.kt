/*
 * Declares the Room reads and upserts for the SOS, resource and message projection tables. Each
 * observe method returns a Flow that Room re-emits when its table changes, and each upsert
 * overwrites the row sharing the entity's primary key.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectionDao {
    /**
     * A null expiry becomes the largest Long, so such rows never expire, and a row drops out once
     * nowEpochMillis reaches its expiry. nowEpochMillis is bound once, so later emissions of the
     * Flow keep using that same instant. recordId breaks ties in observedAt.
     */
    @Query(
        """
        SELECT * FROM sos_projection
        WHERE statusCode != 'CANCELLED'
          AND COALESCE(expiresAtEpochMillis, 9223372036854775807) > :nowEpochMillis
        ORDER BY observedAtEpochMillis DESC, recordId ASC
        LIMIT :limit
        """,
    )
    fun observeCurrentSos(nowEpochMillis: Long, limit: Int): Flow<List<SosProjectionEntity>>

    @Query(
        """
        SELECT * FROM resource_projection
        WHERE COALESCE(expiresAtEpochMillis, 9223372036854775807) > :nowEpochMillis
        ORDER BY observedAtEpochMillis DESC, recordId ASC
        LIMIT :limit
        """,
    )
    /**
     * Uses the same null-means-never expiry rule, without a status filter.
     */
    fun observeCurrentResources(
        nowEpochMillis: Long,
        limit: Int,
    ): Flow<List<ResourceProjectionEntity>>

    /**
     * LIMIT keeps the latest messages of the thread; the result is then sorted oldest first.
     */
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM message_projection
            WHERE threadId = :threadId
            ORDER BY sentAtEpochMillis DESC, recordId DESC
            LIMIT :limit
        )
        ORDER BY sentAtEpochMillis ASC, recordId ASC
        """,
    )
    fun observeMessages(threadId: String, limit: Int): Flow<List<MessageProjectionEntity>>

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so every column is overwritten,
     * not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSos(projection: SosProjectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertResource(projection: ResourceProjectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(projection: MessageProjectionEntity)
}
