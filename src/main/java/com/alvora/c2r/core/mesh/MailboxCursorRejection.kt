/*
 * Lists the reasons a mailbox cursor update can be rejected.
 */
package com.alvora.c2r.core.mesh

enum class MailboxCursorRejection {
    GATEWAY_MISMATCH,
    EMPTY_COVERAGE,
    COVERAGE_LIMIT_REACHED,
    DUPLICATE_ITEM_RESULT,
    STALE_POSITION,
    POSITION_CONFLICT,
}
