/*
 * Lifecycle states of queued outbound work, each with its lowercase wire string.
 */
package com.alvora.c2r.core.model

enum class OutboundWorkState(val wireValue: String) {
    PENDING("pending"),
    ACKED("acked"),
    EXPIRED("expired"),
    CANCELLED("cancelled"),
}
