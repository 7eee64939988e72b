/*
 * Outcomes of a send attempt: sent over sockets, queued, no connected peer, or rejected with a
 * reason.
 */
package com.alvora.c2r.platform

sealed interface PrototypeSendResult {
    data class Sent(val socketCount: Int, val recordCount: Int) : PrototypeSendResult

    data class Queued(val recordCount: Int) : PrototypeSendResult

    data object NoConnectedPeer : PrototypeSendResult

    data class Rejected(val reason: String) : PrototypeSendResult
}
