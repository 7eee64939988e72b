/*
 * Holds the database file name, schema version 2, and the migrations that openOperationalDatabase
 * registers.
 */
package com.alvora.c2r.data.local

import androidx.room.migration.Migration

object OperationalDatabaseContract {
  const val DATABASE_NAME: String = "alvora_c2r.db"
  const val SCHEMA_VERSION: Int = 2

  val MIGRATION_1_2: Migration = SimpleV1Migration1To2

  val migrations: Array<Migration> = arrayOf(
    MIGRATION_1_2,
  )
}
