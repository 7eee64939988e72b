/*
 * Bundles one status change for an assignment with its receipt and optional gateway node.
 */
package com.alvora.c2r.platform

data class PrototypeMissionLifecycleTransition(
    val assignment: PrototypeServerMissionAssignment,
    val status: PrototypeMissionLifecycleStatus,
    val sourceGatewayNodeId: String?,
    val receipt: PrototypeMissionDeliveryReceipt
)
