/*
 * Holds one message with its direction, peer, body and time; kind defaults to TEXT.
 */
package com.alvora.c2r.platform

data class PrototypeMessageSnapshot(
    val direction: PrototypeMessageDirection,
    val peerLabel: String,
    val body: String,
    val atEpochMillis: Long,
    val kind: String = "TEXT",
    val deliveryState: String? = null,
    val peerNodeId: String? = null
)
