/*
 * Folds route events into a per-stream state by comparing each event's origin sequence with the
 * stream's current head, or with its retained replay floor once that head was compacted. Time
 * checks run first, so an event outside the future skew window or past expiry is rejected before
 * any sequence comparison. Only the VerifiedRouteProof overload can change state. The reducer
 * holds no state itself: every call takes a RouteStreamState and returns a RouteReduction with the
 * new or unchanged state plus a disposition.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.DurationMillis
import com.alvora.c2r.core.model.EpochMillis

/**
 * Applies verified route events per stream, ordered by origin sequence.
 *
 * Event time bounds expiry and future skew, but it is never used
 * to decide whether an event occurred before another event.
 */
class RouteEventReducer(
    private val maximumStreams: Int = DEFAULT_MAXIMUM_STREAMS,
    private val maximumFutureIssueSkew: DurationMillis = DEFAULT_FUTURE_ISSUE_SKEW,
) {
    /**
     * Capacity outside 1..65,536 throws IllegalArgumentException at construction.
     */
    init {
        require(maximumStreams in 1..ABSOLUTE_MAXIMUM_STREAMS) {
            "route stream capacity is out of bounds"
        }
    }

    /**
     * An unverified event never creates a route head; it is always rejected
     * as an invalid proof.
     */
    fun reduce(
        current: RouteStreamState,
        event: RouteEvent,
        now: EpochMillis,
    ): RouteReduction = RouteReduction(current, RouteEventDisposition.INVALID_PROOF)

    /**
     * Every rejection returns the input state unchanged, so callers can always adopt the returned
     * state.
     */
    fun reduce(
        current: RouteStreamState,
        proof: VerifiedRouteProof,
        now: EpochMillis,
    ): RouteReduction {
        val event = proof.routeEvent
        // With the default 60,000 ms skew and now=1,000,000, issuedAt=1,060,000 passes, while
        // issuedAt=1,060,001 gives INVALID_TIME; past issue times are never rejected here.
        if (isBeyondFutureSkew(event.issuedAt, now)) {
            return RouteReduction(current, RouteEventDisposition.INVALID_TIME)
        }
        // Expiry is exclusive: an event whose expiresAt equals now is already EXPIRED.
        if (now >= event.expiresAt) {
            return RouteReduction(current, RouteEventDisposition.EXPIRED)
        }

        val key = event.streamKey
        val head = current.head(key)
        // A stream with no head but a floor goes to the floor path before the capacity check, so a
        // compacted stream can resume while the state is full.
        if (head == null) {
            val floor = current.replayFloor(key)
            if (floor != null) return reduceAgainstReplayFloor(current, event, floor)
            if (current.streamCount >= maximumStreams) {
                return RouteReduction(current, RouteEventDisposition.CAPACITY_EXCEEDED)
            }
            return RouteReduction(
                current.withHead(key, event.asHead()),
                RouteEventDisposition.ACCEPTED,
            )
        }

        // Only sequence decides order: a lower sequence is STALE whatever its timestamps.
        if (event.originSequence.value < head.sequence.value) {
            return RouteReduction(current, RouteEventDisposition.STALE)
        }
        // At the head's sequence, a matching hash on an unflagged head is a DUPLICATE. A different
        // hash flags the head once. After that, every event at that sequence reports EQUIVOCATED,
        // even one with the matching hash.
        if (event.originSequence.value == head.sequence.value) {
            if (!head.equivocated && head.signedContentHash == event.signedContentHash) {
                return RouteReduction(current, RouteEventDisposition.DUPLICATE)
            }
            if (head.equivocated) return RouteReduction(current, RouteEventDisposition.EQUIVOCATED)
            return RouteReduction(
                current.withHead(key, head.copy(equivocated = true)),
                RouteEventDisposition.EQUIVOCATED,
            )
        }

        // Any higher sequence, gaps included, replaces the head, and the new head starts
        // unflagged.
        return RouteReduction(
            current.withHead(key, event.asHead()),
            RouteEventDisposition.ACCEPTED,
        )
    }

    /**
     * Delegates entirely to RouteStreamState.compacted without adding checks.
     */
    fun compactInactive(current: RouteStreamState, now: EpochMillis): RouteStreamState =
        current.compacted(now)

    /**
     * Applies the head rules to the floor. Equivocation flags only the floor and creates no head.
     */
    private fun reduceAgainstReplayFloor(
        current: RouteStreamState,
        event: RouteEvent,
        floor: RouteReplayFloor,
    ): RouteReduction {
        if (event.originSequence.value < floor.sequence.value) {
            return RouteReduction(current, RouteEventDisposition.STALE)
        }
        if (event.originSequence.value == floor.sequence.value) {
            if (floor.equivocated) return RouteReduction(current, RouteEventDisposition.EQUIVOCATED)
            if (floor.signedContentHash == event.signedContentHash) {
                return RouteReduction(current, RouteEventDisposition.DUPLICATE)
            }
            return RouteReduction(
                current.withReplayFloor(event.streamKey, floor.copy(equivocated = true)),
                RouteEventDisposition.EQUIVOCATED,
            )
        }
        // A sequence above the floor recreates the head without checking capacity.
        return RouteReduction(
            current.withHead(event.streamKey, event.asHead()),
            RouteEventDisposition.ACCEPTED,
        )
    }

    /** Tolerate only bounded future skew; never order an origin by this timestamp. */
    private fun isBeyondFutureSkew(
        issuedAt: EpochMillis,
        now: EpochMillis,
    ): Boolean =
        issuedAt > now && issuedAt.value - now.value > maximumFutureIssueSkew.value

    /**
     * Every head built from an event starts with equivocated=false.
     */
    private fun RouteEvent.asHead(): RouteStreamHead =
        RouteStreamHead(
            eventId = eventId,
            sequence = originSequence,
            kind = kind,
            signedContentHash = signedContentHash,
            gatewayEpoch = gatewayEpoch,
            gatewayLeaseHash = gatewayLeaseHash,
            advertisedCandidateId = advertisedCandidateId,
            advertisedCandidateHash = advertisedCandidateHash,
            advertisedRouteExpiresAt = advertisedRouteExpiresAt,
            expiresAt = expiresAt,
            equivocated = false,
        )

    companion object {
        // Hard ceiling shared by the reducer and checkpoint capacity checks.
        const val ABSOLUTE_MAXIMUM_STREAMS = 65_536
        const val DEFAULT_MAXIMUM_STREAMS = 4_096
        val DEFAULT_FUTURE_ISSUE_SKEW: DurationMillis = DurationMillis(60_000)
    }
}
