/*
 * Accepts mission revisions per mission id and rejects older or conflicting submissions. It stores
 * the record hash of each accepted revision and the highest revision seen for each mission. Both
 * maps change together only inside synchronized methods.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.MissionEnvelope
import com.alvora.c2r.core.model.MissionId

class MissionRevisionRegistry {
    private val hashByRevision = mutableMapOf<RevisionKey, ContentHash>()
    private val highestRevisionByMission = mutableMapOf<MissionId, Int>()

    @Synchronized
    fun record(
        mission: MissionEnvelope,
        missionRecordHash: ContentHash,
    ): MissionRevisionAcceptance {
        val known = highestRevisionByMission[mission.missionId]
        // This check runs before the replay lookup. With revisions 2 and 5 accepted, resubmitting
        // revision 2 throws as stale even when it carries its original hash.
        if (known != null && mission.revision < known) {
            throw StaleMissionRevisionException(
                "mission revision is older than an accepted revision",
            )
        }

        val key = RevisionKey(mission.missionId, mission.revision)
        val existing = hashByRevision[key]
        // A repeated id and revision with an equal hash is a replay and leaves state unchanged. A
        // different hash is a conflict.
        if (existing != null) {
            if (existing != missionRecordHash) {
                throw MissionRevisionConflictException(
                    "same mission id and revision have conflicting record hashes",
                )
            }
            return MissionRevisionAcceptance.IDEMPOTENT_REPLAY
        }

        if (known != null && mission.revision == known) {
            throw MissionRevisionConflictException(
                "accepted revision exists without the expected record hash",
            )
        }

        hashByRevision[key] = missionRecordHash
        // Revisions may skip ahead, such as from 3 to 5. The highest revision only grows because
        // lower ones were rejected above.
        highestRevisionByMission[mission.missionId] = mission.revision
        return MissionRevisionAcceptance.NEW_REVISION
    }

    @Synchronized
    fun highestRevision(missionId: MissionId): Int = highestRevisionByMission[missionId] ?: 0

    private data class RevisionKey(val missionId: MissionId, val revision: Int)
}
