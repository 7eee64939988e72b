package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.OperationalMigrationState

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : SimpleV1OperationalAuthority {

    /**
     * Computing inside one transaction keeps all counts and the hash from the same snapshot of the
     * imported data.
     */
    override suspend fun importedMigrationSummary(): MigrationDatasetSummary =
        database.withTransaction { calculateImportedMigrationSummary() }

    override suspend fun migrationState(): OperationalMigrationState? =
        database.operationalMigrationStateDao()
            .get()
            ?.toDomain()

    override suspend fun beginMigration(
        sourceSchemaVersion: Int,
        sourceSummary: MigrationDatasetSummary,
    ): OperationalMigrationState = database.withTransaction {
        val existing = database.operationalMigrationStateDao().get()?.toDomain()
        if (existing != null) {
            // An existing marker may only be reused for the same cutover.
            if (
                existing.sourceSchemaVersion != sourceSchemaVersion ||
                    existing.destinationSchemaVersion != 2 ||
                    existing.sourceSummary != sourceSummary
            ) {
                throw MigrationStateConflictException(
                    "migration marker already belongs to a different cutover",
                )
            }
            // Calling again for the same cutover returns the stored marker, keeping its original
            // start time.
            return@withTransaction existing
        }

        val state = OperationalMigrationState(
            sourceSchemaVersion,
            2,
            clock.now(),
            sourceSummary,
            null,
            null,
        )
        val rowId = database.operationalMigrationStateDao().insert(state.toEntity())
        // A -1 row id means the insert was ignored, yet this transaction just read no marker, so
        // this is treated as a broken state.
        if (rowId == -1L) {
            error("migration marker insert was ignored without an existing row")
        }
        state
    }

    override suspend fun completeMigration(
        importedSummary: MigrationDatasetSummary,
    ): OperationalMigrationState = database.withTransaction {
        val existing = database.operationalMigrationStateDao().get()?.toDomain()
            ?: throw MigrationStateConflictException(
                "migration cannot complete before it begins",
            )
        if (existing.isComplete) {
            // Repeating completion with the same summary is a no-op that returns the stored
            // marker.
            if (existing.importedSummary != importedSummary) {
                throw MigrationStateConflictException(
                    "completed migration marker cannot be changed",
                )
            }
            return@withTransaction existing
        }

        if (existing.sourceSummary != importedSummary) {
            throw MigrationStateConflictException(
                "imported counts or checks do not match the migration source",
            )
        }

        // The aggregate hash is only compared when the caller supplied one.
        val actual = calculateImportedMigrationSummary()
        // Counts are checked against the persisted rows, not only against the caller's claim.
        if (
            actual.recordCount != importedSummary.recordCount ||
            actual.deliveryFactCount != importedSummary.deliveryFactCount ||
            actual.outboundWorkCount != importedSummary.outboundWorkCount ||
            actual.missionRevisionCount != importedSummary.missionRevisionCount ||
            (importedSummary.aggregateHash != null && actual.aggregateHash != importedSummary.aggregateHash)
        ) {
            throw MigrationStateConflictException(
                "persisted import does not match the completion counts or checks",
            )
        }

        val completedAt = clock.now()
        val updated = database.operationalMigrationStateDao().complete(
            importedSummary.recordCount,
            importedSummary.deliveryFactCount,
            importedSummary.outboundWorkCount,
            importedSummary.missionRevisionCount,
            importedSummary.aggregateHash?.value,
            completedAt,
        )
        // Exactly one row must change; any other count means the marker was not in the state just
        // read.
        check(updated == 1) {
            "migration completion marker changed concurrently"
        }

        // Reads the row back so the result reflects what was stored, including the completion
        // time.
        checkNotNull(database.operationalMigrationStateDao().get()).toDomain()
    }

    override suspend fun isOperationalRuntimeReady(): Boolean {
        val state = migrationState()
        // A missing marker or an unfinished migration yields false.
        return state?.isComplete == true &&
            state.destinationSchemaVersion == 2
    }

}
