/*
 * Validated record of one transport outcome for a mission revision's assignment record. It may
 * also name a gateway node and a failure code.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

data class MissionTransportObservation(
    val observationId: MissionTransportObservationId,
    val missionId: MissionId,
    val missionRevision: Int,
    val assignmentRecordId: RecordId,
    val assignmentRecordHash: ContentHash,
    val outcome: MissionTransportOutcome,
    val observedAt: EpochMillis,
    val gatewayNodeId: NodeId? = null,
    val failureCode: String? = null,
) {
    init {
        // Revision numbers start at 1, and the observation time must be above zero.
        require(missionRevision > 0) { "mission transport revision must be positive" }
        require(observedAt.value > 0L) { "mission transport observation time must be positive" }
        // When a failure code is given, it must be 1 to 80 characters long and contain no ISO
        // control characters such as newlines.
        failureCode?.let { code ->
            require(
                code.isNotEmpty() &&
                    code.length <= 80 &&
                    code.none(Char::isISOControl),
            ) { "mission transport failure code must contain bounded printable text" }
        }
        // Any outcome other than FAILED must leave failureCode null. A FAILED outcome may still
        // omit it.
        require(outcome == MissionTransportOutcome.FAILED || failureCode == null) {
            "only failed transport observations may carry a failure code"
        }
    }
}
