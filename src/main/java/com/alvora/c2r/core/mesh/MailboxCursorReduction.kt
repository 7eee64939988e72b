/*
 * Every reduction carries a resulting cursor state, whether accepted or rejected; Accepted adds a
 * server disposition, and Rejected adds a cursor rejection reason.
 */
package com.alvora.c2r.core.mesh

sealed interface MailboxCursorReduction {
    val state: GatewayMailboxCursorState

    data class Accepted(
        override val state: GatewayMailboxCursorState,
        val disposition: ServerMailboxDisposition
    ) : MailboxCursorReduction

    data class Rejected(
        override val state: GatewayMailboxCursorState,
        val reason: MailboxCursorRejection
    ) : MailboxCursorReduction
}
