/*
 * Describes the latest event on a route stream, with its signed hash, its gateway lease and epoch,
 * an optional advertised candidate, and its expiry times.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.OriginSequence

data class RouteStreamHead(
    val eventId: RouteEventId,
    val sequence: OriginSequence,
    val kind: RouteEventKind,
    val signedContentHash: ContentHash,
    val gatewayEpoch: GatewayEpoch,
    val gatewayLeaseHash: ContentHash,
    val advertisedCandidateId: RouteCandidateId?,
    val advertisedCandidateHash: ContentHash?,
    val advertisedRouteExpiresAt: EpochMillis?,
    val expiresAt: EpochMillis,
    val equivocated: Boolean,
) {
    /**
     * The route's expiry is optional, and when it is null the comparison is null == true, which is
     * false, so a head with no advertised expiry is never active.
     */
    fun isActive(now: EpochMillis): Boolean =
        kind == RouteEventKind.ADVERTISEMENT &&
            !equivocated &&
            now < expiresAt &&
            advertisedRouteExpiresAt?.let { now < it } == true
}
