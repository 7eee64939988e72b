/*
 * One inbound server chat message, with its creation time in epoch milliseconds.
 */
package com.alvora.c2r.platform

data class PrototypeServerInboundMessage(
    val recordId: String,
    val title: String,
    val body: String,
    val createdAtEpochMillis: Long,
)
