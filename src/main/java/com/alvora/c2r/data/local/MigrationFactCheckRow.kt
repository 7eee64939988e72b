/*
 * Single-column row that Room fills from a query's receiptId column.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo

data class MigrationFactCheckRow(
    @ColumnInfo(name = "receiptId")
    val receiptId: String,
)
