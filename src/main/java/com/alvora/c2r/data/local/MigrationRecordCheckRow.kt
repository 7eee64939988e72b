/*
 * Room result row pairing a recordId with its contentHash column value.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo

data class MigrationRecordCheckRow(
    @ColumnInfo(name = "recordId")
    val recordId: String,
    val contentHash: String,
)
