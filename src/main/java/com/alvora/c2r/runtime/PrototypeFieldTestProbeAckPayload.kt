/*
 * Immutable holder for a session id, sequence number, packet id and hash string.
 */
package com.alvora.c2r.runtime

data class PrototypeFieldTestProbeAckPayload(
    val sessionId: String,
    val sequence: Int,
    val packetId: String,
    val payloadHash: String
)
