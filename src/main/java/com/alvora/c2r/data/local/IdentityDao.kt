/*
 * Room access to the identity metadata table, with an upsert writer and both a one-shot read and a
 * Flow of the row whose singletonId is 1.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface IdentityDao {
    @Upsert
    suspend fun upsert(metadata: LocalIdentityMetadataEntity)

    @Query("SELECT * FROM local_identity_metadata WHERE singletonId = 1")
    fun observe(): Flow<LocalIdentityMetadataEntity?>

    @Query("SELECT * FROM local_identity_metadata WHERE singletonId = 1")
    suspend fun get(): LocalIdentityMetadataEntity?
}
