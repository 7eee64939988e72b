package com.alvora.c2r.core.model

@JvmInline
value class OriginSequence(val value: Long) {
    init {
        // Zero is a valid sequence; only negative values are rejected.
        require(value >= 0) { "origin sequence must not be negative" }
    }
}
