package com.alvora.c2r.core.mesh

/** Byte and item bounds applied to mailbox batches and their items. */
data class MailboxBatchLimits(
    val maxRequestBytes: Int = 256 * 1024,
    val maxResponseBytes: Int = 256 * 1024,
    val maxUploadItems: Int = 100,
    val maxDownlinkItems: Int = 100,
    val maxEncodedItemBytes: Int = 64 * 1024,
    /** Maximum declared canonical body bytes of one item. */
    val maxCanonicalBodyBytes: Int = 48 * 1024,
    /** Maximum declared mission field bytes of one item. */
    val maxMissionFieldBytes: Int = 16 * 1024
) {
    init {
        require(maxRequestBytes > 0 && maxResponseBytes > 0) {
            "mailbox request and response byte limits must be positive"
        }
        require(maxUploadItems > 0 && maxDownlinkItems > 0) {
            "mailbox item-count limits must be positive"
        }
        require(maxEncodedItemBytes > 0) { "mailbox item byte limit must be positive" }
        // Zero is allowed here: an item declaring any nonzero body or mission field bytes is then
        // rejected.
        require(maxCanonicalBodyBytes >= 0 && maxMissionFieldBytes >= 0) {
            "mailbox field byte limits must not be negative"
        }
        // A single item must fit either envelope; the defaults pass, since 64 KiB is under both
        // 256 KiB limits.
        require(maxEncodedItemBytes <= maxRequestBytes && maxEncodedItemBytes <= maxResponseBytes) {
            "mailbox item byte limit must fit both envelope byte limits"
        }
    }
}
