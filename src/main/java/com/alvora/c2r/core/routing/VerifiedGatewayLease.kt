/*
 * Builds immutable gateway lease values through two companion factories, which both construct the
 * same private data class. That class's init block throws IllegalArgumentException when the
 * timestamps are bad. Callers hold the lease through the sealed interface, so its fields are
 * read-only, and equality follows the data class by comparing all seven fields.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId

/** Verified gateway lease, created from a validated server hello or in tests. */
sealed interface VerifiedGatewayLease {
    val gatewayNodeId: NodeId
    val leaseId: GatewayLeaseId
    val leaseHash: ContentHash
    val authorityKeyId: GatewayAuthorityKeyId
    val gatewayEpoch: GatewayEpoch
    val issuedAt: EpochMillis
    val expiresAt: EpochMillis

    companion object {
        /**
         * Passes its arguments through unchanged, so the constructor's timestamp rules are the
         * checks applied here, and a bad pair of times throws from this call.
         */
        fun fromValidatedServerHello(
            gatewayNodeId: NodeId,
            leaseId: GatewayLeaseId,
            leaseHash: ContentHash,
            authorityKeyId: GatewayAuthorityKeyId,
            gatewayEpoch: GatewayEpoch,
            issuedAt: EpochMillis,
            expiresAt: EpochMillis,
        ): VerifiedGatewayLease =
            C2rVerifiedGatewayLease(
                gatewayNodeId = gatewayNodeId,
                leaseId = leaseId,
                leaseHash = leaseHash,
                authorityKeyId = authorityKeyId,
                gatewayEpoch = gatewayEpoch,
                issuedAt = issuedAt,
                expiresAt = expiresAt,
            )

        /**
         * Internal visibility keeps this factory inside the module. It builds the same data class
         * as the public factory, so test leases obey the same time rules.
         */
        internal fun mintForTesting(
            gatewayNodeId: NodeId,
            leaseId: GatewayLeaseId,
            leaseHash: ContentHash,
            authorityKeyId: GatewayAuthorityKeyId,
            gatewayEpoch: GatewayEpoch,
            issuedAt: EpochMillis,
            expiresAt: EpochMillis,
        ): VerifiedGatewayLease =
            C2rVerifiedGatewayLease(
                gatewayNodeId = gatewayNodeId,
                leaseId = leaseId,
                leaseHash = leaseHash,
                authorityKeyId = authorityKeyId,
                gatewayEpoch = gatewayEpoch,
                issuedAt = issuedAt,
                expiresAt = expiresAt,
            )

        /**
         * Because this class is private, code outside the companion reaches it only through the
         * two factories.
         */
        private data class C2rVerifiedGatewayLease(
            override val gatewayNodeId: NodeId,
            override val leaseId: GatewayLeaseId,
            override val leaseHash: ContentHash,
            override val authorityKeyId: GatewayAuthorityKeyId,
            override val gatewayEpoch: GatewayEpoch,
            override val issuedAt: EpochMillis,
            override val expiresAt: EpochMillis,
        ) : VerifiedGatewayLease {
            init {
                require(issuedAt > EpochMillis(0)) { "gateway lease issue time must be positive" }
                // Both comparisons are strict: issuedAt 1000 with expiresAt 1000 fails, while
                // expiresAt 1001 passes.
                require(expiresAt > issuedAt) { "gateway lease expiry must be after issue time" }
            }
        }
    }
}
