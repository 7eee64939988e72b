/*
 * Holds one immutable view of the mesh state: node identity, Wi-Fi Direct group status, socket
 * count, routes, peers, messages, unread counts per peer, field data, any active rescue mission
 * and the last error.
 */
package com.alvora.c2r.platform

/**
 * Every parameter has a default, so the no-argument constructor gives "Mesh off" with port 0 and
 * empty lists. A null wifiDirectAvailable or isGroupOwner means not yet known, which is different
 * from false.
 */
data class PrototypeMeshSnapshot(
    val nodeId: String = "",
    val nodeLabel: String = "",
    val status: String = "Mesh off",
    val localPort: Int = 0,
    val wifiDirectAvailable: Boolean? = null,
    val groupFormed: Boolean = false,
    val isGroupOwner: Boolean? = null,
    val connectedSocketCount: Int = 0,
    val localRoute: PrototypeNodeRouteSnapshot = PrototypeNodeRouteSnapshot(),
    val peers: List<PrototypePeerSnapshot> = emptyList(),
    val messages: List<PrototypeMessageSnapshot> = emptyList(),
    val unreadTextByPeerNodeId: Map<String, Int> = emptyMap(),
    val operations: PrototypeOperationsSummary = PrototypeOperationsSummary(),
    val fieldTest: PrototypeFieldTestProgressSnapshot = PrototypeFieldTestProgressSnapshot(),
    val fieldData: PrototypeFieldDataSnapshot = PrototypeFieldDataSnapshot(),
    val activeRescueMission: PrototypeRescueMissionSnapshot? = null,
    val lastError: String? = null,
)
