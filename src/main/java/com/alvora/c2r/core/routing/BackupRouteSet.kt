/*
 * Holds at most three route candidates, each through a distinct next-hop node, as a read-only copy
 * plus the matching id list; the init block throws IllegalArgumentException on either breach.
 */
package com.alvora.c2r.core.routing

import java.util.Collections

/**
 * Redundant endpoint candidates that are disjoint at the next-hop parent.
 */
class BackupRouteSet private constructor(
    candidates: List<RouteCandidate>,
) {
    /**
     * Copied before wrapping, so later edits to the caller's list don't reach this set.
     */
    val candidates: List<RouteCandidate> = Collections.unmodifiableList(candidates.toList())
    val candidateIds: List<RouteCandidateId> =
        Collections.unmodifiableList(this.candidates.map(RouteCandidate::candidateId))

    init {
        require(this.candidates.size <= MAX_BACKUP_ROUTES) {
            "backup route set exceeds $MAX_BACKUP_ROUTES candidates"
        }
        require(this.candidates.map(RouteCandidate::nextHopNodeId).distinct().size == this.candidates.size) {
            "backup routes must use distinct next-hop parents"
        }
    }

    /**
     * Order matters: the same candidates in another order are not equal.
     */
    override fun equals(other: Any?): Boolean = other is BackupRouteSet && candidates == other.candidates

    override fun hashCode(): Int = candidates.hashCode()

    override fun toString(): String = "BackupRouteSet(size=${candidates.size})"

    companion object {
        const val MAX_BACKUP_ROUTES = 3

        fun empty(): BackupRouteSet = BackupRouteSet(emptyList())

        fun of(candidates: List<RouteCandidate>): BackupRouteSet = BackupRouteSet(candidates)
    }
}
