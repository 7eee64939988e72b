/*
 * Per-stage field test probe counts, from sending through acknowledgements and forwarding to
 * failures.
 */
package com.alvora.c2r.platform

data class PrototypeFieldTestEvidenceCounts(
    val sent: Int,
    val received: Int,
    val originAckSent: Int,
    val destinationAck: Int,
    val transitAck: Int,
    val forwarded: Int,
    val forwardAck: Int,
    val serverAck: Int,
    val failed: Int,
)
