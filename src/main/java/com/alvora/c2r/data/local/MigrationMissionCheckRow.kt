/*
 * Row shape for a Room query: annotated fields bind to the named columns, and revision binds by
 * its property name.
 */
package com.alvora.c2r.data.local

import androidx.room.ColumnInfo

data class MigrationMissionCheckRow(
    @ColumnInfo(name = "missionId")
    val missionId: String,
    val revision: Int,
    @ColumnInfo(name = "assignmentRecordId")
    val assignmentRecordId: String,
    @ColumnInfo(name = "lifecycleStatusCode")
    val lifecycleStatusCode: String,
)
