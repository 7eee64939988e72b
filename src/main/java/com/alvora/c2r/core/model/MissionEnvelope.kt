/*
 * A mission assignment record whose constructor uses require to throw IllegalArgumentException on
 * bad input. Every instance therefore has a positive revision and issue time, expires strictly
 * after it is issued, and names two different nodes.
 */
package com.alvora.c2r.core.model

data class MissionEnvelope(
    val missionId: MissionId,
    val revision: Int,
    val assignmentId: AssignmentId,
    val victimNodeId: NodeId,
    val assignedRescuerNodeId: NodeId,
    val sourceSosId: RecordId,
    val priority: Priority,
    val issuedAt: EpochMillis,
    val expiresAt: EpochMillis,
    val sealedTargetHash: ContentHash,
) {
    init {
        require(revision > 0) { "mission revision must be greater than zero" }
        require(issuedAt.value > 0L) { "mission issue time must be positive" }
        require(expiresAt > issuedAt) { "mission expiry must be after issue time" }
        require(victimNodeId != assignedRescuerNodeId) {
            "victim and assigned rescuer must be different nodes"
        }
    }
}
