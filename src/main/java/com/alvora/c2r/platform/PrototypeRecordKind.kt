/*
 * Lists the kinds of stored record: text, mission, receipt, SOS and resource traffic.
 */
package com.alvora.c2r.platform

internal enum class PrototypeRecordKind {
    TEXT,
    SERVER_TEXT,
    MISSION_ASSIGNMENT,
    MISSION_STATUS,
    SERVER_RECEIPT,
    SOS,
    RESOURCE,
}
