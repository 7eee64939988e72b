/*
 * Holds a committed mission assignment: the mission envelope, the assignment record's id and
 * content hash, and the commit time.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.RecordId

data class MissionAssignmentCommit internal constructor(
    val mission: MissionEnvelope,
    val assignmentRecordId: RecordId,
    val assignmentRecordHash: ContentHash,
    val committedAt: EpochMillis,
) {
    init {
        // require throws IllegalArgumentException for zero or negative commit times.
        require(committedAt.value > 0) { "mission assignment commit time must be positive" }
    }
}
