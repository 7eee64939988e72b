/*
 * Last accepted mailbox cursor for one gateway. The defaults give a fresh cursor at position 0
 * with no token and no items.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.NodeId

data class GatewayMailboxCursorState(
    val gatewayNodeId: NodeId,
    val position: Long = 0,
    val token: MailboxCursorToken? = null,
    val lastCoveredItems: List<MailboxCursorItemResult> = emptyList(),
) {
    init {
        require(position >= 0) { "mailbox cursor position must not be negative" }
        // Uses the reducer's item limit.
        require(lastCoveredItems.size <= GatewayMailboxCursorReducer.MAX_CURSOR_ITEMS) {
            "mailbox cursor coverage exceeds the bounded item count"
        }
    }
}
