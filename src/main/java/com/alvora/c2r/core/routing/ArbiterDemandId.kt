package com.alvora.c2r.core.routing

/** Validated arbiter demand identifier. */
@JvmInline
value class ArbiterDemandId(val value: String) {
    /**
     * Invalid identifiers fail at construction, so every instance holds a checked value.
     */
    init {
        requireRoutingIdentifier("arbiter demand id", value)
    }
}
