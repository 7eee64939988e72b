/*
 * Pairs one item id with the disposition that item received.
 */
package com.alvora.c2r.core.mesh

data class MailboxCursorItemResult(
    val itemId: MailItemId,
    val disposition: MailboxCursorItemDisposition
)
