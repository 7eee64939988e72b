/*
 * Holds one mission's state from a mailbox payload and checks its invariants when constructed,
 * throwing IllegalArgumentException at the first check that fails.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.NodeId

/** Validated mission state carried in a Simple V1 mailbox payload. */
data class SimpleV1MailboxMissionPayload(
    val missionId: MissionId,
    val revision: Int,
    val helpNodeId: NodeId,
    val rescueNodeId: NodeId,
    val lifecycle: SimpleV1MissionLifecycle,
    val issuedAt: EpochMillis,
    val helpLocation: SimpleV1MissionHelpLocation? = null,
) {
    init {
        require(revision > 0) { "mission revision must be positive" }
        require(helpNodeId != rescueNodeId) { "mission help and rescue node IDs must differ" }
        requireValidEpoch("mission issue time", issuedAt)
        // A null helpLocation makes the let yield null, which is not false, so the check passes;
        // only a location observed after issuedAt fails it.
        require(
            helpLocation?.let { location -> location.observedAt <= issuedAt } != false,
        ) { "mission help location cannot be newer than mission issue time" }
    }
}
