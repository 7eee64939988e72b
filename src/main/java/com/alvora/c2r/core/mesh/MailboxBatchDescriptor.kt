/*
 * Describes one mailbox batch: its direction, its encoded request and response sizes, and a
 * descriptor for each item.
 */
package com.alvora.c2r.core.mesh

data class MailboxBatchDescriptor(
    val direction: MailboxBatchDirection,
    val encodedRequestBytes: Int,
    val encodedResponseBytes: Int,
    val items: List<MailboxBatchItemDescriptor>,
) {
    init {
        // Zero byte counts pass, but a negative count throws IllegalArgumentException.
        require(encodedRequestBytes >= 0 && encodedResponseBytes >= 0) {
            "mailbox batch byte counts must not be negative"
        }
    }
}
