package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.MissionLifecycleProgression
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.RecordType

/**
 * This file holds part of the Room-backed operational authority. It covers
 * applying a mission revision projection: checking the assignment record,
 * comparing against the stored revision, inserting or advancing the row, and
 * marking the new revision as current.
 */
internal class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val nowMilliseconds: () -> Long,
    private val idFactory: () -> String,
) : SimpleV1OperationalAuthority {
    private suspend fun applyMissionProjection(candidate: MissionRevision?): MissionApplyOutcome {
        if (candidate == null) return MissionApplyOutcome.None
        val record = database.operationalRecordV1Dao().get(candidate.assignmentRecordId)
            ?: return MissionApplyOutcome.Conflict(
                reasonCode = "MISSION_ASSIGNMENT_MISSING",
            )
        if (record.recordTypeCode != RecordType.MISSION.wireValue) {
            return MissionApplyOutcome.Conflict(
                duplicateHash = ContentHash(record.contentHash),
                reasonCode = "MISSION_ASSIGNMENT_TYPE_CONFLICT",
            )
        }
        val dao = database.missionRevisionV1Dao()
        // A known revision must keep its assignment and node ids.
        dao.get(candidate.missionId, candidate.revision)?.let { existing ->
            if (
                existing.assignmentRecordId != candidate.assignmentRecordId ||
                existing.helpNodeId != candidate.helpNodeId ||
                existing.rescueNodeId != candidate.rescueNodeId
            ) return MissionApplyOutcome.Conflict(
                duplicateHash = ContentHash(record.contentHash),
                reasonCode = "MISSION_REVISION_CONFLICT",
            )
            val storedModel = existing.toDomain()
            // An equal or newer timestamp with an allowed lifecycle step updates the row.
            // Otherwise the stored row stays and is still reported as applied, so replays succeed.
            if (
                candidate.updatedAt >= storedModel.updatedAt &&
                MissionLifecycleProgression.canAdvance(
                    storedModel.lifecycleStatus,
                    candidate.lifecycleStatus,
                )
            ) dao.advanceProjection(
                candidate.missionId,
                candidate.revision,
                candidate.lastKnownHelpLocation?.latitude,
                candidate.lastKnownHelpLocation?.longitude,
                candidate.lastKnownHelpLocation?.accuracyMeters,
                candidate.lastKnownHelpLocation?.observedAt?.value,
                candidate.lifecycleStatus.wireValue,
                candidate.isTerminal,
                candidate.updatedAt.value,
            )
            // Re-read so the result reflects the stored row in either case.
            return MissionApplyOutcome.Applied(
                checkNotNull(dao.get(candidate.missionId, candidate.revision)).toDomain(),
            )
        }
        val currentRevision = dao.current(candidate.missionId)
        // Only a strictly higher revision takes over. With current revision 3, revision 4 becomes
        // current, while revision 2 is stored but not current.
        val candidateIsCurrent =
            currentRevision == null || candidate.revision > currentRevision.revision
        // Inserted as non-current and flagged only after clearOtherCurrent, so other rows are
        // cleared before this one is marked. A -1 result fails here because the lookup above found
        // no row for this mission and revision.
        val inserted = dao.insert(candidate.toEntity(isCurrent = false))
        check(inserted != -1L) {
            "mission revision insert collided without an existing primary-key row"
        }
        if (candidateIsCurrent) {
            dao.clearOtherCurrent(candidate.missionId, candidate.revision)
            check(
                dao.markCurrent(candidate.missionId, candidate.revision) == 1,
            ) { "new mission revision could not become current" }
        }
        return MissionApplyOutcome.Applied(candidate)
    }

}
