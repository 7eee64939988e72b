/*
 * Command to move one gateway's mailbox cursor to a non-negative position, carrying the item
 * results it covers.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

data class GatewayMailboxCursorAdvance(
    val gatewayNodeId: NodeId,
    val position: Long,
    val token: MailboxCursorToken,
    val coveredItems: List<MailboxCursorItemResult>,
) {
    init {
        require(position >= 0) { "mailbox cursor position must not be negative" }
    }
}
