/*
 * Names the two directions a mailbox batch can travel: upload or downlink.
 */
package com.alvora.c2r.core.mesh

enum class MailboxBatchDirection {
    UPLOAD,
    DOWNLINK,
}
