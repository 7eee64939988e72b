/*
 * Inclusive range of minors within one major version, validated on construction.
 */
package com.alvora.c2r.core.protocol

data class ProtocolRange(
    val major: Int,
    val minimumMinor: Int,
    val maximumMinor: Int,
) {
    init {
        // Building throwaway versions reuses ProtocolVersion's bounds checks, so an out-of-range
        // major or minor throws IllegalArgumentException.
        ProtocolVersion(major, minimumMinor)
        ProtocolVersion(major, maximumMinor)
        require(minimumMinor <= maximumMinor) { "minimum protocol minor must not exceed maximum minor" }
    }

    operator fun contains(version: ProtocolVersion): Boolean =
        version.major == major && version.minor in minimumMinor..maximumMinor
}
