/*
 * Checks a routing event's fields when it is built, so every instance has a consistent shape: a
 * positive sequence and issue time, an expiry after issue, and candidate fields that depend on the
 * kind. The stream key is derived from the origin node, the origin incarnation and the gateway, so
 * events from one origin through one gateway share a key.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginSequence

/** Signed routing event inside one route stream key. */
data class RouteEvent internal constructor(
    val kind: RouteEventKind,
    val eventId: RouteEventId,
    val originNodeId: NodeId,
    val originIncarnationId: IncarnationId,
    val gatewayNodeId: NodeId,
    val gatewayEpoch: GatewayEpoch,
    val gatewayLeaseHash: ContentHash,
    val originSequence: OriginSequence,
    val signedContentHash: ContentHash,
    val advertisedCandidateId: RouteCandidateId?,
    val advertisedCandidateHash: ContentHash?,
    val advertisedRouteExpiresAt: EpochMillis?,
    val issuedAt: EpochMillis,
    val expiresAt: EpochMillis
) {
    /**
     * The key is rebuilt on every read instead of being stored, so it always matches the three
     * identity fields.
     */
    val streamKey: RouteStreamKey
        get() = RouteStreamKey(
            originNodeId = originNodeId,
            originIncarnationId = originIncarnationId,
            gatewayNodeId = gatewayNodeId
        )

    init {
        require(originSequence.value > 0) { "route event origin sequence must be greater than zero" }
        require(issuedAt.value > 0) { "route event issue time must be positive" }
        // The check is strict, so an event whose expiry equals its issue time is rejected.
        require(expiresAt > issuedAt) { "route event expiry must be after issue time" }
        when (kind) {
            RouteEventKind.ADVERTISEMENT -> {
                // Once this null check passes, the later comparisons can use the advertised expiry
                // without an unwrap.
                require(advertisedCandidateId != null && advertisedCandidateHash != null &&
                    advertisedRouteExpiresAt != null) {
                    "route advertisement must bind candidate id, hash, and expiry"
                }
                require(advertisedRouteExpiresAt > issuedAt) {
                    "advertised route expiry must be after event issue time"
                }
                // For example, with issue time 1000 and event expiry 5000, an advertised expiry of
                // 5000 passes and 5001 fails.
                require(advertisedRouteExpiresAt <= expiresAt) {
                    "advertised route expiry must not outlive its proof event"
                }
            }
            // A withdrawal must leave all three candidate fields null.
            RouteEventKind.WITHDRAWAL -> require(
                advertisedCandidateId == null &&
                    advertisedCandidateHash == null &&
                    advertisedRouteExpiresAt == null
            ) { "route withdrawal must not advertise a candidate" }
        }
    }
}
