/*
 * Pairs a mail item ID, checked by requireIdentifier at construction, with a delivery fact.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.DeliveryFact

data class SimpleV1MailboxReceiptItem(
    val itemId: String,
    val fact: DeliveryFact,
) {
    init {
        requireIdentifier("mail item ID", itemId)
    }
}
