/*
 * Binds a route candidate to the current head of its route stream and issues an active authority
 * only when that head still matches it field for field. The constructor is private, so instances
 * come only from bind, and each carries the id and signed hash of the head event that proved it.
 * isCurrent re-runs bind against a later stream state and also requires that same proof event. A
 * newer head that re-advertises the identical candidate therefore no longer counts as current.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis

/**
 * A concrete signed-candidate coordinate bound to the stream head that still advertises it.
 */
class ActiveRouteCandidate private constructor(
    val candidate: RouteCandidate,
    val proofEventId: RouteEventId,
    val proofEventHash: ContentHash,
) {
    /** True only while the stream still advertises the same event, expiry, route, and gateway binding. */
    fun isCurrent(routeState: RouteStreamState, now: EpochMillis): Boolean {
        // Rebinding repeats every head check, so a withdrawal, expiry or any field change since
        // binding makes this false.
        val rebound = bind(candidate, routeState, now)
        return rebound is RouteActivationDecision.Active &&
            rebound.route.proofEventId == proofEventId &&
            rebound.route.proofEventHash == proofEventHash
    }

    /**
     * Equality and the 31-multiplier hash cover the candidate and both proof fields, so two
     * bindings of one candidate to different events differ.
     */
    override fun equals(other: Any?): Boolean =
        other is ActiveRouteCandidate &&
            candidate == other.candidate &&
            proofEventId == other.proofEventId &&
            proofEventHash == other.proofEventHash

    override fun hashCode(): Int {
        var result = candidate.hashCode()
        result = 31 * result + proofEventId.hashCode()
        result = 31 * result + proofEventHash.hashCode()
        return result
    }

    override fun toString() = "ActiveRouteCandidate(candidate=${candidate.candidateId}, event=$proofEventId)"

    companion object {
        /** Returns active authority when the named event still advertises the exact candidate. */
        fun bind(
            candidate: RouteCandidate,
            routeState: RouteStreamState,
            now: EpochMillis,
        ): RouteActivationDecision {
            // The checks run in a fixed order and the first failure names the rejection, so a head
            // that is both withdrawn and expired reports WITHDRAWN.
            val head = routeState.head(candidate.routeStreamKey)
                ?: return RouteActivationDecision.Rejected(RouteActivationRejection.HEAD_MISSING)
            if (head.equivocated) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.STREAM_EQUIVOCATED)
            }
            if (head.kind == RouteEventKind.WITHDRAWAL) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.WITHDRAWN)
            }
            // Head expiry is exclusive: with expiresAt 1000, a call at now 1000 is already
            // rejected as PROOF_EXPIRED.
            if (now >= head.expiresAt) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.PROOF_EXPIRED)
            }
            if (head.advertisedCandidateId != candidate.candidateId) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.CANDIDATE_ID_MISMATCH)
            }
            if (head.advertisedCandidateHash != candidate.canonicalCandidateHash) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.CANDIDATE_HASH_MISMATCH)
            }
            // The head's sequence value must equal the sequence recorded in the candidate, so a
            // candidate from an older advertisement fails here even when its id and hash match.
            if (head.sequence.value != candidate.advertiserSequence) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.ADVERTISER_SEQUENCE_MISMATCH)
            }
            if (head.gatewayEpoch != candidate.gatewayEpoch) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.GATEWAY_EPOCH_MISMATCH)
            }
            if (head.gatewayLeaseHash != candidate.gatewayLeaseHash) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.GATEWAY_LEASE_HASH_MISMATCH)
            }
            if (head.advertisedRouteExpiresAt != candidate.expiresAt) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.ROUTE_EXPIRY_MISMATCH)
            }
            // Candidate freshness is checked only after the head has matched on every field.
            if (!candidate.isFresh(now)) {
                return RouteActivationDecision.Rejected(RouteActivationRejection.ROUTE_EXPIRED)
            }
            // The proof coordinates come from the head, which lets isCurrent tell this event apart
            // from later ones.
            return RouteActivationDecision.Active(
                ActiveRouteCandidate(
                    candidate = candidate,
                    proofEventId = head.eventId,
                    proofEventHash = head.signedContentHash,
                ),
            )
        }
    }
}
