/*
 * Describes one batch item's sizes, and flags whether its record type is known and whether it is
 * well formed.
 */
package com.alvora.c2r.core.mesh

data class MailboxBatchItemDescriptor(
    val itemId: MailItemId,
    val encodedBytes: Int,
    val canonicalBodyBytes: Int,
    val missionFieldBytes: Int = 0,
    val knownRecordType: Boolean = true,
    val wellFormed: Boolean = true,
) {
    init {
        // Zero sizes pass, so the default missionFieldBytes of 0 is valid; any negative count
        // throws.
        require(encodedBytes >= 0 && canonicalBodyBytes >= 0 && missionFieldBytes >= 0) {
            "mailbox item byte counts must not be negative"
        }
    }
}
