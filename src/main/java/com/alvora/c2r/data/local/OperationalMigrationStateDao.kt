package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OperationalMigrationStateDao {
  /**
   * The state is a single row with singletonId 1.
   */
  @Query("SELECT * FROM operational_migration_state WHERE singletonId = 1")
  suspend fun get(): OperationalMigrationStateEntity?

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insert(state: OperationalMigrationStateEntity): Long

  /**
   * The completedAtEpochMillis IS NULL guard makes completion one-shot. A repeat call, or a call before the row is
   * inserted, changes nothing and returns 0. Callers can read 1 as "this call completed it".
   */
  @Query(
    """
    UPDATE operational_migration_state
    SET importedRecordCount = :importedRecordCount,
        importedDeliveryFactCount = :importedDeliveryFactCount,
        importedOutboundWorkCount = :importedOutboundWorkCount,
        importedMissionRevisionCount = :importedMissionRevisionCount,
        importedAggregateHash = :importedAggregateHash, completedAtEpochMillis = :completedAtEpochMillis
    WHERE singletonId = 1 AND completedAtEpochMillis IS NULL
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
