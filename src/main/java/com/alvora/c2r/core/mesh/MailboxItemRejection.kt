/*
 * Lists the reasons a single mailbox item can be rejected.
 */
package com.alvora.c2r.core.mesh

enum class MailboxItemRejection {
    UNKNOWN_RECORD_TYPE,
    MALFORMED_ITEM,
    ENCODED_ITEM_BYTES_EXCEEDED,
    CANONICAL_BODY_BYTES_EXCEEDED,
    MISSION_FIELD_BYTES_EXCEEDED,
}
