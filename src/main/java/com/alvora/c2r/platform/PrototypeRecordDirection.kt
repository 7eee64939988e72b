/*
 * Lists the directions of a stored record: outbound, inbound or relayed.
 */
package com.alvora.c2r.platform

internal enum class PrototypeRecordDirection {
    OUTBOUND,
    INBOUND,
    RELAY,
}
