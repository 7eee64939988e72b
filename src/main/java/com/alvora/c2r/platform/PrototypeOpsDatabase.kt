/*
 * Room database holding the four entity tables at the contract's schema version, exposing one DAO,
 * with schema export turned off.
 */
package com.alvora.c2r.platform

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        PrototypeOpsRecordEntity::class,
        PrototypeDeliveryEventEntity::class,
        PrototypeGatewayBatchEntity::class,
        PrototypeFieldTestEventEntity::class,
    ],
    version = PrototypeOpsDatabaseContract.SCHEMA_VERSION,
    exportSchema = false,
)
abstract class PrototypeOpsDatabase : RoomDatabase() {
    abstract fun dao(): PrototypeOpsDao
}
