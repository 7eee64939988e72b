/*
 * Holds one field-test session's progress counters and derives display values from its role and
 * path strings, choosing which counter applies.
 */
package com.alvora.c2r.platform

data class PrototypeFieldTestProgressSnapshot(
    val sessionId: String = "",
    val path: String = "Direct",
    val targetPeerNodeId: String? = null,
    val localRole: String = "",
    val active: Boolean = false,
    val stage: String = "idle",
    val status: String = "ready",
    val sentCount: Int = 0,
    val receiveCount: Int = 0,
    val originAckSentCount: Int = 0,
    val destinationAckCount: Int = 0,
    val transitAckCount: Int = 0,
    val forwardedCount: Int = 0,
    val forwardAckCount: Int = 0,
    val serverAckCount: Int = 0,
    val failedCount: Int = 0,
    val updatedAtEpochMillis: Long = 0L,
) {
    /**
     * Receiver, relay and gateway roles track incoming probes rather than sent ones.
     */
    val isReceiverSide: Boolean
        get() = localRole == "receiver" ||
            localRole == "relay" ||
            localRole == "gateway"

    val isPassivePath: Boolean
        get() = path == "Passive" || path == "Passive Server ACK"

    /**
     * Both server-ACK paths report serverAckCount here; every other path uses destinationAckCount.
     */
    val destinationOrServerAckCount: Int
        get() = if (path == "Server ACK" || path == "Passive Server ACK") serverAckCount else destinationAckCount

    /**
     * Only the Passive Server ACK path swaps in serverAckCount.
     */
    val forwardOrServerAckCount: Int
        get() = if (path == "Passive Server ACK") serverAckCount else forwardAckCount

    /**
     * Clamped to 0..100, so 130 received shows 100 and a negative count shows 0.
     */
    val displayedProgress: Int
        get() = (if (isReceiverSide) receiveCount else sentCount).coerceIn(0, FIELD_TEST_PROBE_COUNT)

    companion object {
        const val FIELD_TEST_PROBE_COUNT = 100
    }
}
