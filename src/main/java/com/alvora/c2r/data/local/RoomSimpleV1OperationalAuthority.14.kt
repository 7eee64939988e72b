package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.MigrationDatasetSummary
import java.security.MessageDigest

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase
) : SimpleV1OperationalAuthority {
        // Computes the aggregate migration summary by walking each table page by page, folding
        // the rows into a SHA-256 digest, and then counting every table.
        private suspend fun calculateImportedMigrationSummary(): MigrationDatasetSummary {
            val digest = MessageDigest.getInstance("SHA-256")
            // Domain label, so this digest cannot match one built from the same rows for another
            // purpose.
            digest.updateCanonicalField("alvora-c2r-simple-v1-migration-summary")
            var afterRecordId = ""
            while (true) {
                val page = database.operationalRecordV1Dao().migrationCheckPage(
                    afterRecordId,
                    MigrationCheckPageSize
                )
                page.forEach { row ->
                    digest.updateCanonicalField("record")
                    digest.updateCanonicalField(row.recordId)
                    digest.updateCanonicalField(row.contentHash)
                }
                // Cursor-based paging: the next query starts after the last id seen, and an empty
                // page keeps the old cursor.
                afterRecordId = page.lastOrNull()?.recordId ?: afterRecordId
                // A short page means the table is exhausted. A full page always triggers one more
                // query, which may come back empty; an empty table ends on the first pass.
                if (page.size != MigrationCheckPageSize) {
                    break
                }
            }
            var afterReceiptId = ""
            while (true) {
                val page = database.deliveryFactV1Dao().migrationCheckPage(
                    afterReceiptId,
                    MigrationCheckPageSize
                )
                page.forEach { row ->
                    digest.updateCanonicalField("fact")
                    digest.updateCanonicalField(row.receiptId)
                }
                afterReceiptId = page.lastOrNull()?.receiptId ?: afterReceiptId
                if (page.size != MigrationCheckPageSize) {
                    break
                }
            }
            var afterWorkId = ""
            while (true) {
                val page = database.outboundWorkV1Dao().migrationCheckPage(
                    afterWorkId,
                    MigrationCheckPageSize
                )
                page.forEach { row ->
                    digest.updateCanonicalField("work")
                    digest.updateCanonicalField(row.workId)
                }
                afterWorkId = page.lastOrNull()?.workId ?: afterWorkId
                if (page.size != MigrationCheckPageSize) {
                    break
                }
            }
            var afterMissionId = ""
            // The cursor is the (missionId, revision) pair of the last row, since one mission can
            // have several revision rows.
            var afterMissionRevision = -1
            while (true) {
                val page = database.missionRevisionV1Dao().migrationCheckPage(
                    afterMissionId,
                    afterMissionRevision,
                    MigrationCheckPageSize
                )
                page.forEach { row ->
                    digest.updateCanonicalField("mission")
                    digest.updateCanonicalField(row.missionId)
                    digest.updateCanonicalField(row.revision.toString())
                    digest.updateCanonicalField(row.assignmentRecordId)
                    digest.updateCanonicalField(row.lifecycleStatusCode)
                }
                page.lastOrNull()?.let { row ->
                    afterMissionId = row.missionId
                    afterMissionRevision = row.revision
                }
                if (page.size != MigrationCheckPageSize) {
                    break
                }
            }
            return MigrationDatasetSummary(
                operationalRecordCount = database.operationalRecordV1Dao().count().toLong(),
                deliveryFactCount = database.deliveryFactV1Dao().count().toLong(),
                outboundWorkCount = database.outboundWorkV1Dao().count().toLong(),
                missionRevisionCount = database.missionRevisionV1Dao().count().toLong(),
                contentHash = ContentHash(digest.digest().joinToString("") { byte -> "%02x".format(byte) })
            )
        }

}

private const val MigrationCheckPageSize = 256
