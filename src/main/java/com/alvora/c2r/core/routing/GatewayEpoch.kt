/*
 * A non-negative gateway epoch, ordered by its numeric value so that epochs compare directly.
 */
package com.alvora.c2r.core.routing

@JvmInline
value class GatewayEpoch(val value: Long) : Comparable<GatewayEpoch> {
    init {
        require(value >= 0) { "gateway epoch must not be negative" }
    }

    override fun compareTo(other: GatewayEpoch): Int = value.compareTo(other.value)
}
