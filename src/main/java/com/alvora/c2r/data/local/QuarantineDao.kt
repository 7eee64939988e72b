/*
 * Declares Room access to quarantined_records: an insert that skips rows that conflict, and a Flow
 * of the newest records that is re-emitted on table changes, with quarantineId breaking ties in
 * observation time.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuarantineDao {
    /**
     * Conflicting rows are ignored; returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: QuarantinedRecordEntity): Long

    @Query(
        """
        SELECT * FROM quarantined_records
        ORDER BY observedAtEpochMillis DESC, quarantineId ASC
        LIMIT :limit
        """,
    )
    fun observeRecent(limit: Int): Flow<List<QuarantinedRecordEntity>>
}
