/*
 * Frame kinds, sent by constant name, each checked by its own rule in the codec.
 */
package com.alvora.c2r.runtime

enum class PrototypeDirectMessageFrameType {
    HELLO,
    TEXT,
    SERVER_TEXT,
    MISSION_ASSIGNMENT,
    MISSION_STATUS,
    SERVER_RECEIPT,
    SOS,
    RESOURCE,
    RECEIPT,
    READ_RECEIPT,
    FIELD_PROBE,
    FIELD_PROBE_ACK,
    FIELD_SERVER_ACK
}
