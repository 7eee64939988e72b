package com.alvora.c2r.core.model

@JvmInline
value class OriginSequence(val value: Long) {
    init {
        // Zero is a valid sequence; only negative values are rejected.
        require(value >= 0) { "origin sequence must not be negative" }
    }

    /**
     * Returns the bare number, so string templates such as "a:$sequence" give "a:7".
     */
    override fun toString(): String = value.toString()
}
