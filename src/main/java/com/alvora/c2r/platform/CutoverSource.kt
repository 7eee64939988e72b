/*
 * Computes a migration dataset summary: the size of each of the four lists plus one SHA-256
 * content hash over them. The hash takes input in a fixed order: a domain label, then records,
 * delivery facts, outbound work and mission revisions. Each list is sorted by its identifiers
 * first, so the same data in any list order gives the same hash.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record
import java.security.MessageDigest

data class CutoverSource(
    val records: List<SimpleV1Record> = emptyList(),
    val deliveryFacts: List<DeliveryFact> = emptyList(),
    val outboundWork: List<OutboundWork> = emptyList(),
    val missionRevisions: List<MissionRevision> = emptyList(),
) {
    fun summary(): MigrationDatasetSummary {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.updateCanonicalField("alvora-c2r-simple-v1-migration-summary")
        // Each entry starts with a category tag such as record. This keeps an id from one list
        // from being read as an id from another.
        records.sortedBy { it.recordId }.forEach { record ->
            digest.updateCanonicalField("record")
            digest.updateCanonicalField(record.recordId.value)
            digest.updateCanonicalField(record.contentHash.value)
        }
        deliveryFacts.sortedBy { it.receiptId }.forEach { fact ->
            digest.updateCanonicalField("fact")
            digest.updateCanonicalField(fact.receiptId.value)
        }
        outboundWork.sortedBy { it.workId.value }.forEach { work ->
            digest.updateCanonicalField("work")
            digest.updateCanonicalField(work.workId.value)
        }
        // Missions sort by id, then revision, so several revisions of one mission hash in a stable
        // order. All four fields are hashed, so a lifecycle status change alters the hash.
        missionRevisions.sortedWith(compareBy<MissionRevision> { it.missionId.value }.thenBy { it.revision }).forEach { mission ->
            digest.updateCanonicalField("mission")
            digest.updateCanonicalField(mission.missionId.value)
            digest.updateCanonicalField(mission.revision.toString())
            digest.updateCanonicalField(mission.assignmentRecordId.value)
            digest.updateCanonicalField(mission.lifecycleStatus.wireValue)
        }
        // Counts are list sizes, so a duplicate entry is counted and hashed each time it appears.
        return MigrationDatasetSummary(
            records.size.toLong(),
            deliveryFacts.size.toLong(),
            outboundWork.size.toLong(),
            missionRevisions.size.toLong(),
            ContentHash(digest.digest().toHex()),
        )
    }
}
