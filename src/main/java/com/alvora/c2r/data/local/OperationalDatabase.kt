/*
 * Declares the Room database over every operational entity table and exposes one DAO accessor per
 * area of data. openOperationalDatabase builds the single file-backed instance. It takes the file
 * name, schema version and migrations from OperationalDatabaseContract and turns on write-ahead
 * logging.
 */
package com.alvora.c2r.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The version comes from the contract, so raising SCHEMA_VERSION needs a matching Migration in the
 * contract's list. exportSchema false means Room writes no schema JSON file for this database.
 */
@Database(
  entities = [
    LocalIdentityMetadataEntity::class,
    NodeEntity::class,
    PublicProfileEntity::class,
    PeerObservationEntity::class,
    LinkObservationEntity::class,
    MeshEnvelopeEntity::class,
    MessageProjectionEntity::class,
    ResourceProjectionEntity::class,
    SosProjectionEntity::class,
    DeliveryEvidenceIdEntity::class,
    CustodyEventEntity::class,
    ReceiptEventEntity::class,
    SyncCursorEntity::class,
    SyncPeerStateEntity::class,
    OutboxItemEntity::class,
    TopologyEdgeEntity::class,
    RouteCandidateEntity::class,
    GatewayStateEntity::class,
    MissionRevisionEntity::class,
    NotificationOutboxEntity::class,
    NotificationHandledIdEntity::class,
    QuarantinedRecordEntity::class,
    OperationalRecordEntity::class,
    DeliveryFactEntity::class,
    OutboundWorkEntity::class,
    MissionRevisionStateEntity::class,
    OperationalMigrationStateEntity::class,
  ],
  version = OperationalDatabaseContract.SCHEMA_VERSION,
  exportSchema = false,
)
/**
 * Room generates the implementation of each abstract accessor. ObservationDao_Impl is the one for
 * observationDao.
 */
abstract class OperationalDatabase : RoomDatabase() {
  abstract fun nodeDao(): NodeDao

  abstract fun topologyDao(): TopologyDao

  abstract fun observationDao(): ObservationDao

  abstract fun meshRecordDao(): MeshRecordDao

  abstract fun deliveryEvidenceDao(): DeliveryEvidenceDao

  abstract fun deliveryFactV1Dao(): DeliveryFactV1Dao

  abstract fun operationalRecordV1Dao(): OperationalRecordV1Dao

  abstract fun missionRevisionV1Dao(): MissionRevisionV1Dao

  abstract fun gatewayMissionDao(): GatewayMissionDao

  abstract fun outboundWorkV1Dao(): OutboundWorkV1Dao

  abstract fun projectionDao(): ProjectionDao

  abstract fun notificationDao(): NotificationDao

  abstract fun identityDao(): IdentityDao

  abstract fun syncStateDao(): SyncStateDao

  abstract fun outboxDao(): OutboxDao

  abstract fun quarantineDao(): QuarantineDao

  abstract fun operationalMigrationStateDao(): OperationalMigrationStateDao

  abstract fun retentionDao(): OperationalRetentionDao
}

/**
 * Uses the application context so the database does not hold onto a shorter-lived context. Without
 * a destructive fallback, opening an older file with no migration path to the current version
 * makes Room throw instead of wiping the data.
 */
fun openOperationalDatabase(context: Context): OperationalDatabase = Room
  .databaseBuilder(
    context.applicationContext,
    OperationalDatabase::class.java,
    OperationalDatabaseContract.DATABASE_NAME,
  ).addMigrations(*OperationalDatabaseContract.migrations)
  .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
  .build()
