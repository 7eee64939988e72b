package com.alvora.c2r.runtime

/**
 * Two acks are equal only when session, count and digest all match.
 */
internal data class PrototypeFieldTestServerAckPayload(
    val sessionId: String,
    val acknowledgedCount: Int,
    val probeSetDigest: String,
)
