package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OperationalMigrationStateDao {
  /**
   * The state is a single row with id 0.
   */
  @Query("SELECT * FROM operational_migration_state WHERE id = 0")
  suspend fun get(): OperationalMigrationStateEntity?

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insert(state: OperationalMigrationStateEntity): Long

  /**
   * The completed = 0 guard makes completion one-shot. A repeat call, or a call before the row is
   * inserted, changes nothing and returns 0. Callers can read 1 as "this call completed it".
   */
  @Query(
    """
    UPDATE operational_migration_state
    SET started = 1, completed = 1, importedRecordCount = :importedRecordCount,
        importedDeliveryFactCount = :importedDeliveryFactCount,
        importedOutboundWorkCount = :importedOutboundWorkCount,
        importedMissionRevisionCount = :importedMissionRevisionCount,
        importedSourceHash = :importedAggregateHash, completedAtEpochMillis = :completedAtEpochMillis
    WHERE id = 0 AND completed = 0
    """,
  )
  suspend fun complete(
    importedRecordCount: Long,
    importedDeliveryFactCount: Long,
    importedOutboundWorkCount: Long,
    importedMissionRevisionCount: Long,
    importedAggregateHash: String?,
    completedAtEpochMillis: Long,
  ): Int
}
