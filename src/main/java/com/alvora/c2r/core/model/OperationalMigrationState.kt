/*
 * Records a schema migration's versions, its start time, the source counts and an optional import
 * result, and a set completedAt marks it complete.
 */
package com.alvora.c2r.core.model

data class OperationalMigrationState(
    val sourceSchemaVersion: Int,
    val destinationSchemaVersion: Int,
    val startedAt: EpochMillis,
    val sourceSummary: MigrationDatasetSummary,
    val importedSummary: MigrationDatasetSummary?,
    val completedAt: EpochMillis?,
) {
    init {
        // Source version zero is allowed, but the destination version must be at least one.
        require(sourceSchemaVersion >= 0) { "source schema version must not be negative" }
        require(destinationSchemaVersion > 0) { "destination schema version must be positive" }
        require(startedAt.value > 0) { "migration start time must be positive" }
        // Once completedAt is set, the imported summary must equal the source summary, so a null
        // importedSummary can never be complete.
        completedAt?.let {
            require(importedSummary == sourceSummary) {
                "completed migration must exactly match source counts and checks"
            }
            require(it >= startedAt) { "migration completion cannot precede migration start" }
        }
    }

    val isComplete: Boolean get() = completedAt != null
}
