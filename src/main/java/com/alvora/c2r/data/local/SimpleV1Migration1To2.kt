/*
 * Upgrades the Room database from schema 1 to 2 by creating five tables and their indexes:
 * operational records, delivery facts that point at records, outbound work entries, mission
 * revisions that point at an assignment record, and migration bookkeeping. Every statement uses IF
 * NOT EXISTS, so a table or index that already exists is skipped rather than causing a failure. No
 * rows are copied or changed here, so the new tables start empty. Room checks the resulting schema
 * against its version-2 entities once migrate returns, so column names, types, nullability and
 * index names must stay in step with those entities.
 */
package com.alvora.c2r.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object SimpleV1Migration1To2 : Migration(1, 2) {
    /**
     * SQLiteOpenHelper runs upgrades inside one transaction, so if any statement throws, the
     * database stays at version 1.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // One row per recordId. canonicalPayload holds raw bytes, and finalDestinationNodeId and
        // originSequence may be null while every other column is required.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `operational_records` (
                `recordId` TEXT NOT NULL,
                `contentHash` TEXT NOT NULL,
                `originNodeId` TEXT NOT NULL,
                `finalDestinationCode` TEXT NOT NULL,
                `finalDestinationNodeId` TEXT,
                `recordTypeCode` TEXT NOT NULL,
                `canonicalPayload` BLOB NOT NULL,
                `createdAtEpochMillis` INTEGER NOT NULL,
                `expiresAtEpochMillis` INTEGER NOT NULL,
                `maxHops` INTEGER NOT NULL,
                `originSequence` INTEGER,
                PRIMARY KEY(`recordId`)
            )
            """.trimIndent(),
        )
        // Lets lookups by content hash avoid a full table scan. The index is not unique, so two
        // records may share a hash.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_operational_records_contentHash` " +
                "ON `operational_records` (`contentHash`)",
        )
        // Column order matters: this index serves filters on originNodeId alone or on originNodeId
        // plus originSequence, but not on originSequence alone. It is not unique, so the schema
        // does not stop one origin from repeating a sequence.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_operational_records_originNodeId_originSequence` " +
                "ON `operational_records` (`originNodeId`, `originSequence`)",
        )
        // Supports range scans such as every record with expiresAtEpochMillis below a cutoff.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_operational_records_expiresAtEpochMillis` " +
                "ON `operational_records` (`expiresAtEpochMillis`)",
        )

        // Facts are keyed by receiptId. When foreign keys are enforced, the recordId must already
        // exist in operational_records, so a record has to be inserted before its facts. With NO
        // ACTION, a record that still has facts cannot be deleted.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `delivery_facts` (
                `receiptId` TEXT NOT NULL,
                `factTypeCode` TEXT NOT NULL,
                `recordId` TEXT NOT NULL,
                `contentHash` TEXT NOT NULL,
                `issuerNodeId` TEXT NOT NULL,
                `intendedRecipientCode` TEXT NOT NULL,
                `intendedRecipientNodeId` TEXT,
                `missionId` TEXT,
                `missionRevision` INTEGER,
                `committedAtEpochMillis` INTEGER NOT NULL,
                PRIMARY KEY(`receiptId`),
                FOREIGN KEY(`recordId`) REFERENCES `operational_records`(`recordId`)
                    ON UPDATE NO ACTION ON DELETE NO ACTION
            )
            """.trimIndent(),
        )
        // Serves reading one record's facts ordered or bounded by commit time.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_delivery_facts_recordId_committedAtEpochMillis` " +
                "ON `delivery_facts` (`recordId`, `committedAtEpochMillis`)",
        )
        // Serves scanning facts of one type across a commit-time range.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_delivery_facts_factTypeCode_committedAtEpochMillis` " +
                "ON `delivery_facts` (`factTypeCode`, `committedAtEpochMillis`)",
        )
        // Non-unique, so several facts may carry the same content hash.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_delivery_facts_contentHash` " +
                "ON `delivery_facts` (`contentHash`)",
        )

        // The subject is a type code plus an id with no foreign key, so a work row can name a
        // record or a fact without the schema checking that it exists. Nullable columns such as
        // lastAttemptAtEpochMillis and acknowledgedReceiptId are empty until those events happen.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `outbound_work` (
                `workId` TEXT NOT NULL,
                `subjectTypeCode` TEXT NOT NULL,
                `subjectId` TEXT NOT NULL,
                `expectedAcknowledgementReceiptId` TEXT NOT NULL,
                `nextHopCode` TEXT NOT NULL,
                `nextHopNodeId` TEXT,
                `finalDestinationCode` TEXT NOT NULL,
                `finalDestinationNodeId` TEXT,
                `messageLayerCode` TEXT NOT NULL,
                `urgency` INTEGER NOT NULL,
                `routeRevision` INTEGER NOT NULL,
                `hopCount` INTEGER NOT NULL,
                `firstQueuedAtEpochMillis` INTEGER NOT NULL,
                `nextEligibleAtEpochMillis` INTEGER NOT NULL,
                `attemptCount` INTEGER NOT NULL,
                `lastAttemptAtEpochMillis` INTEGER,
                `expiresAtEpochMillis` INTEGER NOT NULL,
                `stateCode` TEXT NOT NULL,
                `lastFailureCode` TEXT,
                `acknowledgedReceiptId` TEXT,
                `acknowledgedAtEpochMillis` INTEGER,
                PRIMARY KEY(`workId`)
            )
            """.trimIndent(),
        )
        // Finds the work rows that belong to one subject.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_outbound_work_subjectTypeCode_subjectId` " +
                "ON `outbound_work` (`subjectTypeCode`, `subjectId`)",
        )
        // Serves queue scans that fix stateCode and range over nextEligibleAtEpochMillis, with
        // layer and urgency carried in the index. Because the columns are ordered, a filter that
        // leaves out stateCode cannot use it.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_outbound_work_stateCode_nextEligibleAtEpochMillis_messageLayerCode_urgency` " +
                "ON `outbound_work` (`stateCode`, `nextEligibleAtEpochMillis`, " +
                "`messageLayerCode`, `urgency`)",
        )
        // Serves finding work in a given state for a given next hop.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_outbound_work_nextHopCode_nextHopNodeId_stateCode` " +
                "ON `outbound_work` (`nextHopCode`, `nextHopNodeId`, `stateCode`)",
        )
        // Supports sweeps of expired work by time.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_outbound_work_expiresAtEpochMillis` " +
                "ON `outbound_work` (`expiresAtEpochMillis`)",
        )
        // Lets an incoming receipt be matched to the work that expects it. The index is not
        // unique, so several rows may wait on the same receipt.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_outbound_work_expectedAcknowledgementReceiptId` " +
                "ON `outbound_work` (`expectedAcknowledgementReceiptId`)",
        )

        // The composite key stores each (missionId, revision) pair once. terminal and isCurrent
        // are stored as INTEGER booleans. When foreign keys are enforced, assignmentRecordId must
        // name an existing row in operational_records. The help-location columns may be null.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `mission_revision_state` (
                `missionId` TEXT NOT NULL,
                `revision` INTEGER NOT NULL,
                `assignmentRecordId` TEXT NOT NULL,
                `helpNodeId` TEXT NOT NULL,
                `rescueNodeId` TEXT NOT NULL,
                `lastKnownHelpLatitude` REAL,
                `lastKnownHelpLongitude` REAL,
                `lastKnownHelpAccuracyMeters` REAL,
                `lastKnownHelpObservedAtEpochMillis` INTEGER,
                `lifecycleStatusCode` TEXT NOT NULL,
                `terminal` INTEGER NOT NULL,
                `isCurrent` INTEGER NOT NULL,
                `updatedAtEpochMillis` INTEGER NOT NULL,
                PRIMARY KEY(`missionId`, `revision`),
                FOREIGN KEY(`assignmentRecordId`) REFERENCES `operational_records`(`recordId`)
                    ON UPDATE NO ACTION ON DELETE NO ACTION
            )
            """.trimIndent(),
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_mission_revision_state_assignmentRecordId` " +
                "ON `mission_revision_state` (`assignmentRecordId`)",
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_mission_revision_state_helpNodeId` " +
                "ON `mission_revision_state` (`helpNodeId`)",
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_mission_revision_state_rescueNodeId` " +
                "ON `mission_revision_state` (`rescueNodeId`)",
        )
        // Serves finding the row flagged current for one mission. Nothing in the schema limits a
        // mission to a single current row.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_mission_revision_state_missionId_isCurrent` " +
                "ON `mission_revision_state` (`missionId`, `isCurrent`)",
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_mission_revision_state_updatedAtEpochMillis` " +
                "ON `mission_revision_state` (`updatedAtEpochMillis`)",
        )

        // Keyed by singletonId, so each id value holds one bookkeeping row. The source counts are
        // required, while the imported counts, hashes and completedAtEpochMillis are nullable and
        // can stay empty until those values are written.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `operational_migration_state` (
                `singletonId` INTEGER NOT NULL,
                `sourceSchemaVersion` INTEGER NOT NULL,
                `destinationSchemaVersion` INTEGER NOT NULL,
                `startedAtEpochMillis` INTEGER NOT NULL,
                `sourceRecordCount` INTEGER NOT NULL,
                `sourceDeliveryFactCount` INTEGER NOT NULL,
                `sourceOutboundWorkCount` INTEGER NOT NULL,
                `sourceMissionRevisionCount` INTEGER NOT NULL,
                `sourceAggregateHash` TEXT,
                `importedRecordCount` INTEGER,
                `importedDeliveryFactCount` INTEGER,
                `importedOutboundWorkCount` INTEGER,
                `importedMissionRevisionCount` INTEGER,
                `importedAggregateHash` TEXT,
                `completedAtEpochMillis` INTEGER,
                PRIMARY KEY(`singletonId`)
            )
            """.trimIndent(),
        )
    }
}
