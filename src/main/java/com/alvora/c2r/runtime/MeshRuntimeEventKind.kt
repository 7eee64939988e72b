/*
 * Lists the kinds of progress an adapter reports through MeshRuntimeEvent.kind.
 */
package com.alvora.c2r.runtime

enum class MeshRuntimeEventKind {
    DISCOVERY_STARTED,
    PEER_PROVISIONAL,
    C2R_SERVICE_DISCOVERED,
    SESSION_AUTHENTICATED,
    MESSAGE_SENT,
    MESSAGE_RECEIVED,
    SESSION_CLOSED,
    BACKPRESSURE
}
