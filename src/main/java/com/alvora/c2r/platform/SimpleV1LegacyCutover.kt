package com.alvora.c2r.platform

import android.content.Context
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.SimpleV1ImportBatch
import com.alvora.c2r.core.model.SimpleV1OperationalAuthority

internal object SimpleV1LegacyCutover {
    suspend fun ensureComplete(
        context: Context,
        localNodeId: String,
        authority: SimpleV1OperationalAuthority,
    ) {
        // A missing or incomplete migration state reruns the whole cutover from the start; only a
        // completed state skips it.
        if (authority.migrationState()?.isComplete == true) return
        val appContext = context.applicationContext
        val source = readSource(appContext, localNodeId)
        val expected = source.summary()
        authority.beginMigration(1, expected)
        source.records.chunked(500).forEach { batch ->
            requireImported(authority, SimpleV1ImportBatch(batch, emptyList(), emptyList(), emptyList()))
        }
        source.deliveryFacts.chunked(500).forEach { batch ->
            requireImported(authority, SimpleV1ImportBatch(emptyList(), batch, emptyList(), emptyList()))
        }
        source.outboundWork.chunked(500).forEach { batch ->
            requireImported(authority, SimpleV1ImportBatch(emptyList(), emptyList(), batch, emptyList()))
        }
        source.missionRevisions.chunked(500).forEach { batch ->
            requireImported(authority, SimpleV1ImportBatch(emptyList(), emptyList(), emptyList(), batch))
        }
        // The imported dataset must match the legacy source exactly before the migration is marked complete.
        val actual = authority.importedMigrationSummary()
        check(actual == expected) { "Simple V1 cutover verification failed: source=$expected imported=$actual" }
        authority.completeMigration(actual)
        check(authority.isOperationalRuntimeReady()) { "Simple V1 authority did not become ready after verified cutover" }
    }

    private suspend fun readSource(context: Context, localNodeId: String): CutoverSource {
        // With no legacy database file, the source is empty and the cutover completes with an
        // empty summary instead of opening or creating the file.
        if (!context.getDatabasePath("alvora_c2r_prototype_ops.db").exists()) return CutoverSource()
        val db = openPrototypeOpsDatabase(context)
        try {
            val legacy = ArrayList<PrototypeOpsRecordEntity>()
            var after = ""
            // Page through the legacy table by record id until a short page marks the end.
            do {
                val page = db.dao().migrationRecordPage(after, 500)
                legacy += page
                // Checked after each page is added, so reading stops as soon as the total passes
                // 50,000 rows.
                check(legacy.size <= 50_000) { "legacy cutover exceeds the bounded 50000 record limit" }
                // An empty page leaves the cursor unchanged; the loop still ends because its size
                // is below 500.
                after = page.lastOrNull()?.recordId ?: after
            } while (page.size == 500)
            return transform(legacy, context, localNodeId)
        } finally {
            db.close()
        }
    }

    private fun transform(
        legacy: List<PrototypeOpsRecordEntity>,
        context: Context,
        localNodeId: String,
    ): CutoverSource {
        // Rows that do not convert are dropped, and later facts, work and mission revisions are
        // built only from rows whose record survived.
        val records = legacy.mapNotNull { it.toSimpleV1Record(localNodeId) }.distinctBy { it.recordId }.sortedBy { it.recordId.value }
        val recordsById = records.associateBy { it.recordId.value }
        val facts = legacy.flatMap { row ->
            recordsById[row.recordId]?.let { row.toDeliveryFacts(it, localNodeId) }.orEmpty()
        }.distinctBy { it.receiptId }.sortedBy { it.receiptId.value }
        // Only stored or server-accepted facts mark a record as delivered when its outbound work
        // is built.
        val factRecords = facts
            .filter { it.factType == DeliveryFactType.DESTINATION_STORED || it.factType == DeliveryFactType.SERVER_ACCEPTED }
            .mapTo(mutableSetOf()) { it.recordId }
        val work = legacy.mapNotNull { row ->
            recordsById[row.recordId]?.let { row.toOutboundWork(it, localNodeId, it.recordId in factRecords) }
        }.distinctBy { it.workId }.sortedBy { it.workId.value }
        val mission = legacy.mapNotNull { row ->
            recordsById[row.recordId]?.let { row.toMissionRevision(context, it, localNodeId) }
        }.groupBy { it.missionId }
            .map { (_, events) -> events.maxBy { it.revision } }
            .sortedWith(compareBy<MissionRevision> { it.missionId.value }.thenBy { it.revision })
        return CutoverSource(records, facts, work, mission)
    }
}
