/*
 * Holds one Simple-v1 advertisement and rejects inconsistent field combinations when it is
 * constructed. The init block checks the identity fields first, then the route fields according to
 * the gradient, then the work fields according to the mode, so every instance that exists has
 * already passed these checks. The staleness queries compare an instance against the caller's
 * current boot id, highest generation and clock. The top-level regexes and the
 * requireCompactIdentifier helper set the allowed text shape and byte limits for identifiers.
 */
package com.alvora.c2r.platform

/**
 * In-memory, bounded Simple-v1 advertisement document.
 *
 * Role, route, freshness, busy-work, and partner-pair fields are validated on
 * construction, so callers can check them before deciding whether to try
 * accepting the advertisement.
 */
data class SimpleV1Advertisement(
    val nodeId: String,
    val bootId: String,
    val generation: Long,
    val role: SimpleV1AdvertisedRole,
    val exitNodeId: String? = null,
    val exitEpoch: Long? = null,
    val gradient: SimpleV1AdvertisedGradient? = null,
    val worstLinkClass: Int? = null,
    val parentNodeId: String? = null,
    val routeSequence: Long? = null,
    val routeExpiresAtEpochMs: Long? = null,
    val mode: SimpleV1AdvertisementMode = SimpleV1AdvertisementMode.IDLE,
    val peerNodeId: String? = null,
    val ticketId: String? = null,
    val layer: SimpleV1AdvertisedLayer? = null,
    val overdue: Boolean? = null,
    val waitBucket: Int? = null,
    val pairKey: String? = null,
    val workRevision: Long? = null,
    val workExpiresAtEpochMs: Long? = null,
) {
    /**
     * Any failed require throws IllegalArgumentException, so no instance is created; copy() also
     * goes through the constructor and is checked again.
     */
    init {
        requireCompactIdentifier("node", nodeId, MAX_NODE_ID_BYTES)
        requireCompactIdentifier("boot", bootId, MAX_BOOT_ID_BYTES)
        require(generation > 0) { "generation must be positive" }

        validateRoute()
        validateWorkDoorbell()
    }

    fun hasStaleBoot(currentBootId: String): Boolean {
        // The caller's boot id is checked too, so a malformed current id throws instead of simply
        // reporting the advertisement as stale.
        requireCompactIdentifier("current boot", currentBootId, MAX_BOOT_ID_BYTES)
        return bootId != currentBootId
    }

    /** Requires the locally highest observed generation. */
    fun hasStaleGeneration(currentBootId: String, highestGeneration: Long): Boolean {
        requireCompactIdentifier("current boot", currentBootId, MAX_BOOT_ID_BYTES)
        require(highestGeneration > 0) { "highest generation must be positive" }
        return bootId == currentBootId && generation < highestGeneration
    }

    fun isWorkExpiredAt(nowEpochMs: Long): Boolean {
        require(nowEpochMs >= 0) { "current time must not be negative" }
        // A missing work expiry never expires, and the boundary counts as expired: expiry 1000 at
        // now 1000 returns true.
        return workExpiresAtEpochMs?.let { nowEpochMs >= it } == true
    }

    fun isRouteExpiredAt(nowEpochMs: Long): Boolean {
        require(nowEpochMs >= 0) { "current time must not be negative" }
        // Works the same way as the work expiry, but isStaleAgainst does not include this check.
        return routeExpiresAtEpochMs?.let { nowEpochMs >= it } == true
    }

    /**
     * The checks short-circuit from left to right, so when the boot differs, the remaining checks
     * and their argument checks (such as a negative nowEpochMs) are never reached.
     */
    fun isStaleAgainst(currentBootId: String, highestGeneration: Long, nowEpochMs: Long): Boolean =
        hasStaleBoot(currentBootId) ||
            hasStaleGeneration(currentBootId, highestGeneration) ||
            isWorkExpiredAt(nowEpochMs)

    private fun validateRoute() {
        when (val route = gradient) {
            // A missing gradient and B are handled the same way: every route field must be absent.
            null, SimpleV1AdvertisedGradient.B -> {
                require(exitNodeId == null) {
                    "exit must be omitted without an Exit-Driven W route"
                }
                require(exitEpoch == null) {
                    "epoch must be omitted without an Exit-Driven W route"
                }
                require(worstLinkClass == null) {
                    "link must be omitted without an Exit-Driven W route"
                }
                require(parentNodeId == null) {
                    "parent must be omitted without an Exit-Driven W route"
                }
                require(routeSequence == null) {
                    "route sequence must be omitted without an Exit-Driven W route"
                }
                require(routeExpiresAtEpochMs == null) {
                    "route_exp must be omitted without an Exit-Driven W route"
                }
            }

            is SimpleV1AdvertisedGradient.W -> {
                // The hop count is limited to 0..63; W0 is the route's origin, and any higher
                // count needs a parent.
                require(route.hopCount in 0..MAX_W) {
                    "W must be in 0..$MAX_W"
                }

                val exit = requireNotNull(exitNodeId) {
                    "exit is required for an Exit-Driven W route"
                }
                requireCompactIdentifier("exit", exit, MAX_NODE_ID_BYTES)
                val epoch = requireNotNull(exitEpoch) {
                    "epoch is required for a W route"
                }
                require(epoch > 0) { "epoch must be positive" }
                val link = requireNotNull(worstLinkClass) {
                    "link is required for a W route"
                }
                require(link in MIN_LINK_CLASS..MAX_LINK_CLASS) {
                    "link must be in $MIN_LINK_CLASS..$MAX_LINK_CLASS"
                }
                val sequence = requireNotNull(routeSequence) {
                    "route sequence is required for a W route"
                }
                require(sequence > 0) { "route sequence must be positive" }
                val routeExpiry = requireNotNull(routeExpiresAtEpochMs) {
                    "route_exp is required for a W route"
                }
                require(routeExpiry > 0) { "route_exp must be positive" }

                // A W0 node must name itself as exit, use link class 0, have a gateway or
                // rescue-gateway role, and have no parent. This check runs only after the common W
                // fields have passed their own checks.
                if (route.hopCount == 0) {
                    require(exit == nodeId) {
                        "W0 node must advertise itself as exit"
                    }
                    require(link == MIN_LINK_CLASS) {
                        "W0 must advertise the best link class"
                    }
                    require(
                        role == SimpleV1AdvertisedRole.GATEWAY ||
                            role == SimpleV1AdvertisedRole.RESCUE_GATEWAY,
                    ) { "W0 requires a gateway role" }
                    require(parentNodeId == null) {
                        "W0 must not advertise a parent"
                    }
                } else {
                    val parent = requireNotNull(parentNodeId) {
                        "Wn requires its selected parent"
                    }
                    requireCompactIdentifier("parent", parent, MAX_NODE_ID_BYTES)
                    // Only self-parenting is rejected here; the parent is not compared with the
                    // exit node.
                    require(parent != nodeId) {
                        "route parent must differ from node"
                    }
                }
            }
        }
    }

    private fun validateWorkDoorbell() {
        // workExpiresAtEpochMs is left out of this list because BUSY requires it on its own, while
        // every listed field must be absent.
        val boundedWorkFields = listOf(
            peerNodeId,
            ticketId,
            layer,
            overdue,
            waitBucket,
            pairKey,
            workRevision,
        )
        when (mode) {
            SimpleV1AdvertisementMode.IDLE -> require(
                boundedWorkFields.all { it == null } &&
                    workExpiresAtEpochMs == null,
            ) { "idle advertisement must omit work fields" }

            SimpleV1AdvertisementMode.BUSY -> {
                // BUSY carries only an expiry, which bounds how long the busy state lasts without
                // any peer or ticket details.
                require(boundedWorkFields.all { it == null }) {
                    "busy advertisement must not retain peer or ticket work fields"
                }
                val expiry = requireNotNull(workExpiresAtEpochMs) {
                    "busy advertisement requires a bounded work_exp"
                }
                require(expiry > 0) { "work_exp must be positive" }
            }

            SimpleV1AdvertisementMode.REQUEST,
            SimpleV1AdvertisementMode.GRANT,
            -> {
                // REQUEST and GRANT both need the full set of work fields, with the same checks
                // for each.
                val peer = requireNotNull(peerNodeId) {
                    "peer is required for Q/G"
                }
                requireCompactIdentifier("peer", peer, MAX_NODE_ID_BYTES)
                require(peer != nodeId) { "peer must differ from node" }
                val ticket = requireNotNull(ticketId) {
                    "ticket is required for Q/G"
                }
                requireCompactIdentifier(
                    "ticket",
                    ticket,
                    MAX_TICKET_ID_BYTES,
                )
                require(layer != null) { "layer is required for Q/G" }
                require(overdue != null) { "overdue is required for Q/G" }
                val wait = requireNotNull(waitBucket) {
                    "wait is required for Q/G"
                }
                require(wait in 0..MAX_WAIT_BUCKET) {
                    "wait must be in 0..$MAX_WAIT_BUCKET"
                }
                val pair = requireNotNull(pairKey) {
                    "pair is required for Q/G"
                }
                // The pair key is not free text: it must equal the codec's stablePairKey for this
                // node and the named peer.
                require(pair == SimpleV1AdvertisementCodec.stablePairKey(nodeId, peer)) {
                    "pair does not match the advertised node endpoints"
                }
                val revision = requireNotNull(workRevision) {
                    "work_rev is required for Q/G"
                }
                // Unlike generation, epoch and sequence, a work revision of zero is accepted.
                require(revision >= 0) { "work_rev must not be negative" }
                val expiry = requireNotNull(workExpiresAtEpochMs) {
                    "work_exp is required for Q/G"
                }
                require(expiry > 0) { "work_exp must be positive" }
            }
        }
    }

    companion object {
        const val MAX_NODE_ID_BYTES = 64

        const val MAX_BOOT_ID_BYTES = 64

        const val MAX_TICKET_ID_BYTES = 64

        /**
         * Link classes run from 0 to 3, and W0 requires 0, the best class.
         */
        const val MIN_LINK_CLASS = 0

        const val MAX_LINK_CLASS = 3

        const val MAX_W = 63

        const val MAX_WAIT_BUCKET = 15
    }
}

/**
 * The first character must be alphanumeric, and later characters may also be '.', '_', ':' or '-'.
 * Because matches needs the whole string to match, the empty string fails.
 */
private val COMPACT_IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")

/**
 * Lowercase letters and underscores only, starting with a letter; for example "route_exp" matches
 * and "_x" does not.
 */
internal val ASCII_FIELD_KEY = Regex("[a-z][a-z_]*")

/**
 * Allows no sign and no leading zeros: "0" and "42" match, while "007" and "-1" do not.
 */
internal val CANONICAL_DECIMAL = Regex("0|[1-9][0-9]*")

internal fun requireCompactIdentifier(field: String, value: String, maxBytes: Int) {
    // The regex check runs first, so only ASCII reaches the size check.
    require(value.matches(COMPACT_IDENTIFIER)) { "$field must be a compact ASCII identifier" }
    // Since the value is already ASCII, the UTF-8 byte count equals the character count, so a
    // 65-character id exceeds the 64-byte limit.
    require(value.toByteArray().size <= maxBytes) { "$field exceeds $maxBytes bytes" }
}
