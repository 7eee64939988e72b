/*
 * Immutable view of a field test run's progress, as returned by the queue.
 */
package com.alvora.c2r.platform

data class SimpleV1FieldTestRunSnapshot(
    val sessionId: String,
    val path: SimpleV1FieldTestPath,
    val targetPeerNodeId: String,
    val nextSequence: Int,
    val completed: Boolean,
)
