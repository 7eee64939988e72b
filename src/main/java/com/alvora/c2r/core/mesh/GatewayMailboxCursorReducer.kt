/*
 * Validates a cursor advance against the current state of one gateway's cursor. Each outcome
 * carries a state: a rejection returns the unchanged input state with a reason. Checks run in a
 * fixed order (gateway, empty coverage, size, duplicate item ids, then position), and the first
 * failure wins.
 */
package com.alvora.c2r.core.mesh

/**
 * Accepts a new mailbox cursor position, treats an identical repeat as a replay,
 * and rejects everything else.
 */
object GatewayMailboxCursorReducer {
    /**
     * This limit also bounds GatewayMailboxCursorState.lastCoveredItems, so a state built from an
     * accepted command passes that class's init check.
     */
    const val MAX_CURSOR_ITEMS = 100

    fun advance(
        state: GatewayMailboxCursorState,
        command: GatewayMailboxCursorAdvance,
    ): MailboxCursorReduction {
        if (command.gatewayNodeId != state.gatewayNodeId) {
            return MailboxCursorReduction.Rejected(
                state,
                MailboxCursorRejection.GATEWAY_MISMATCH,
            )
        }
        if (command.coveredItems.isEmpty()) {
            return MailboxCursorReduction.Rejected(
                state,
                MailboxCursorRejection.EMPTY_COVERAGE,
            )
        }
        if (command.coveredItems.size > MAX_CURSOR_ITEMS) {
            return MailboxCursorReduction.Rejected(
                state,
                MailboxCursorRejection.COVERAGE_LIMIT_REACHED,
            )
        }
        // Detects duplicate itemIds: items with ids a, b, a give a set of size 2 against a list of
        // 3.
        if (command.coveredItems.map { it.itemId }.toSet().size != command.coveredItems.size) {
            return MailboxCursorReduction.Rejected(
                state,
                MailboxCursorRejection.DUPLICATE_ITEM_RESULT,
            )
        }
        // A lower position is rejected as stale whatever its token or items.
        if (command.position < state.position) {
            return MailboxCursorReduction.Rejected(
                state,
                MailboxCursorRejection.STALE_POSITION,
            )
        }
        if (command.position == state.position) {
            // List equality depends on order, so the same items in a different order give
            // POSITION_CONFLICT.
            val isExactReplay = command.token == state.token &&
                command.coveredItems == state.lastCoveredItems
            return if (isExactReplay) {
                MailboxCursorReduction.Accepted(
                    state = state,
                    disposition = ServerMailboxDisposition.IDEMPOTENT_REPLAY,
                )
            } else {
                MailboxCursorReduction.Rejected(
                    state,
                    MailboxCursorRejection.POSITION_CONFLICT,
                )
            }
        }

        // A higher position replaces the token and items entirely, and the position may jump by
        // any amount.
        return MailboxCursorReduction.Accepted(
            state = GatewayMailboxCursorState(
                gatewayNodeId = state.gatewayNodeId,
                position = command.position,
                token = command.token,
                lastCoveredItems = command.coveredItems.toList(),
            ),
            disposition = ServerMailboxDisposition.APPLIED,
        )
    }
}
