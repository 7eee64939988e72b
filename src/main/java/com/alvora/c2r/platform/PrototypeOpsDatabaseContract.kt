/*
 * Shared constants naming the database file and the Room schema version it declares.
 */
package com.alvora.c2r.platform

object PrototypeOpsDatabaseContract {
    const val DATABASE_NAME = "alvora_c2r_prototype_ops.db"
    const val SCHEMA_VERSION = 1
}
