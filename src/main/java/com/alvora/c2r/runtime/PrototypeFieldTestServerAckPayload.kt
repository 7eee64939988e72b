/*
 * Server reply for a session, giving the count of probes acknowledged and a digest of the probe
 * set.
 */
package com.alvora.c2r.runtime

data class PrototypeFieldTestServerAckPayload(
    val sessionId: String,
    val acknowledgedCount: Int,
    val probeSetDigest: String,
)
