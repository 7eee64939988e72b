package com.alvora.c2r.core.routing

/** Identifier of a direct session. */
@JvmInline
value class DirectSessionId(val value: String) {
    /**
     * Runs on every construction, so no unchecked id value can exist.
     */
    init {
        requireRoutingIdentifier("direct session id", value)
    }
}
