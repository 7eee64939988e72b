/*
 * Single-column row that Room fills from a query's workId column.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo

data class MigrationWorkCheckRow(
    @ColumnInfo(name = "workId")
    val workId: String,
)
