/*
 * Protocol version ordered by major and then minor, with both parts checked to fit in 16 bits.
 */
package com.alvora.c2r.core.protocol

import kotlin.comparisons.compareValuesBy

data class ProtocolVersion(
    val major: Int,
    val minor: Int,
) : Comparable<ProtocolVersion> {
    init {
        require(major in 1..0xffff) { "protocol major must be in 1..65535" }
        require(minor in 0..0xffff) { "protocol minor must be in 0..65535" }
    }

    /**
     * Major is compared first, so 2.0 sorts above 1.9 and negotiation prefers a higher major.
     */
    override fun compareTo(other: ProtocolVersion): Int =
        compareValuesBy(this, other, ProtocolVersion::major, ProtocolVersion::minor)
}
