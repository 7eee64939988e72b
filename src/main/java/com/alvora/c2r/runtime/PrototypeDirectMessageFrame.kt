/*
 * Holds one frame's fields; the codec validates them and writes hops before the body.
 */
package com.alvora.c2r.runtime

data class PrototypeDirectMessageFrame(
    val type: PrototypeDirectMessageFrameType,
    val senderNodeId: String,
    val senderLabel: String,
    val sentAtEpochMillis: Long,
    val messageId: String,
    val body: String,
    val hopCount: Int = 0
)
