/*
 * Holds one field-test probe's session, mode, endpoints, optional gateway, creation time, route
 * and hash, plus a packet id built from them.
 */
package com.alvora.c2r.runtime

data class PrototypeFieldTestProbePayload(
    val sessionId: String,
    val mode: PrototypeFieldTestMode,
    val sequence: Int,
    val originNodeId: String,
    val targetNodeId: String,
    val gatewayNodeId: String?,
    val createdAtEpochMillis: Long,
    val route: List<String>,
    val payloadHash: String,
) {
    /**
     * Recomputed on each access and left out of equals and copy, so session "s1" with sequence 4
     * gives "ftp-s1-4".
     */
    val packetId: String
        get() = "ftp-$sessionId-$sequence"
}
