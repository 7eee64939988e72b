/*
 * A Room row that tracks one migration run: the source schema versions and source counts are
 * recorded when it starts, and the nullable imported counts, imported hash and completion time are
 * left empty until the run fills them.
 */
package com.alvora.c2r.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = DatabaseNames.OPERATIONAL_MIGRATION_STATE)
data class OperationalMigrationStateEntity(
    @PrimaryKey val singletonId: Int = SINGLETON_ID,
    val sourceSchemaVersion: Int,
    val destinationSchemaVersion: Int,
    val startedAtEpochMillis: Long,
    val sourceRecordCount: Long,
    val sourceDeliveryFactCount: Long,
    val sourceOutboundWorkCount: Long,
    val sourceMissionRevisionCount: Long,
    val sourceAggregateHash: String?,
    val importedRecordCount: Long?,
    val importedDeliveryFactCount: Long?,
    val importedOutboundWorkCount: Long?,
    val importedMissionRevisionCount: Long?,
    val importedAggregateHash: String?,
    val completedAtEpochMillis: Long?,
) {
    init {
        // Any id other than 1 is rejected, so every row built from this class shares one primary
        // key and the table holds at most one such row.
        require(singletonId == SINGLETON_ID)
    }

    companion object {
        const val SINGLETON_ID = 1
    }
}
