/*
 * Holds mailbox HTTP timeouts and rejects, when constructed, any value outside 1 to 30000
 * milliseconds.
 */
package com.alvora.c2r.platform.simplev1

/** Mailbox HTTP timeout configuration. */
data class SimpleV1MailboxHttpConfig(
    val connectTimeoutMillis: Int = 4_000,
    val readTimeoutMillis: Int = 6_000,
    val callTimeoutMillis: Long = 8_000L,
) {
    /**
     * Each require throws IllegalArgumentException, so a timeout of 0 or 30001 fails construction
     * instead of reaching a connection.
     */
    init {
        require(connectTimeoutMillis in 1..30_000) {
            "connect timeout must be in 1..30000 milliseconds"
        }
        require(readTimeoutMillis in 1..30_000) {
            "read timeout must be in 1..30000 milliseconds"
        }
        require(callTimeoutMillis in 1L..30_000L) {
            "call timeout must be in 1..30000 milliseconds"
        }
    }
}
