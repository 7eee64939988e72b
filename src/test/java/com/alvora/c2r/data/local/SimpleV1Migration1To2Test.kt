/*
 * Checks migration 1 to 2. It creates a current database and stores one node row, then drops the
 * five tables that version 2 adds and sets the version back to 1. It reopens through
 * openOperationalDatabase and expects the row kept, the new tables present and empty, and version
 * 2.
 */
package com.alvora.c2r.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleV1Migration1To2Test {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aVersion1FileKeepsItsRowsAndGainsTheSimpleV1Tables() = runBlocking {
        val node = NodeEntity("node-a", null, 1, 0L, 1_000L, 2_000L, "TRUSTED")
        openOperationalDatabase(context).apply { nodeDao().upsert(node) }.close()
        // Version 1 is version 2 without the five tables that the migration adds.
        SQLiteDatabase.openDatabase(
            context.getDatabasePath(OperationalDatabaseContract.DATABASE_NAME).path, null, SQLiteDatabase.OPEN_READWRITE,
        ).use { file ->
            listOf("delivery_facts", "outbound_work", "mission_revision_state", "operational_migration_state", "operational_records")
                .forEach { file.execSQL("DROP TABLE $it") }
            // This sets SQLite's user_version, the number Room reads to choose which migration to
            // run.
            file.version = 1
        }

        val database = openOperationalDatabase(context)
        try {
            // The node row written before the downgrade survives the migration unchanged.
            assertEquals(node, database.nodeDao().get("node-a"))
            assertEquals(0L, database.operationalRecordV1Dao().count())
            // After the migration the file reports version 2.
            assertEquals(2, database.openHelper.readableDatabase.version)
        } finally {
            database.close()
        }
    }
}
