/*
 * Validated snapshot of one mission revision that links a help node and a distinct rescue node.
 * Construction throws IllegalArgumentException when any invariant is broken.
 */
package com.alvora.c2r.core.model

data class MissionRevision(
    val missionId: MissionId,
    val revision: Int,
    val assignmentRecordId: RecordId,
    val helpNodeId: NodeId,
    val rescueNodeId: NodeId,
    val lastKnownHelpLocation: GeoFix?,
    val lifecycleStatus: MissionLifecycleStatus,
    val updatedAt: EpochMillis,
) {
    init {
        require(revision > 0) { "mission revision must be greater than zero" }
        require(helpNodeId != rescueNodeId) { "help and rescue nodes must be different" }
        require(updatedAt.value > 0) { "mission update time must be positive" }
        // A location observed at time 500 is rejected when updatedAt is 400, while equal times
        // pass.
        require(lastKnownHelpLocation == null || lastKnownHelpLocation.observedAt <= updatedAt) {
            "mission location cannot be newer than the projection"
        }
    }

    val isTerminal: Boolean get() = lifecycleStatus.isTerminal
}
