/*
 * Shared builders for the routing tests. Each derives ids and hashes from its arguments, so equal
 * arguments yield equal values and a different digit yields a different hash. Defaults line up
 * across builders: node "gw", boots named "boot-<node>", times in the low thousands, and gateway
 * epoch 1 with hash 'a'. Leases and sessions come from mintForTesting factories rather than real
 * verification.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.IncarnationId
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginSequence

internal fun at(millis: Long) = EpochMillis(millis)

/**
 * 64 copies of one character give a well-formed hash whose value is fixed by the digit.
 */
internal fun hash(digit: Char) = ContentHash(digit.toString().repeat(64))

/**
 * The lease id embeds epoch and digit, so leases differing only in hash still get distinct ids.
 */
internal fun lease(
    gateway: String = "gw",
    epoch: Long = 1,
    digit: Char = 'a',
    issuedAt: Long = 1_000,
    expiresAt: Long = 100_000,
): VerifiedGatewayLease = VerifiedGatewayLease.mintForTesting(
    NodeId(gateway), GatewayLeaseId("lease-$epoch-$digit"), hash(digit), GatewayAuthorityKeyId("key-1"),
    GatewayEpoch(epoch), at(issuedAt), at(expiresAt),
)

/**
 * The session is valid from 1_000 to 1_000_000, covering every clock the gateway tests use.
 */
internal fun gatewayEvidence(node: String = "gw") = GatewayRuntimeEvidence(
    internetValidated = true,
    authenticatedSession = AuthenticatedGatewaySession.mintForTesting(
        NodeId(node), GatewaySessionId("session-1"), at(1_000), at(1_000_000),
    ),
)

/**
 * Boot ids follow the same "boot-<node>" pattern as boots(), so proposals match the default boot
 * map.
 */
internal fun proposal(
    requester: String,
    target: String,
    layer: MessageLayer = MessageLayer.N,
    waitBucket: Int = 0,
    routeRevision: Long = 1,
    expiresAt: Long = 10_000,
) = PairProposal(
    NodeId(requester), NodeId(target), IncarnationId("boot-$requester"), IncarnationId("boot-$target"),
    PairTicketId("t-$requester-$target"), proposalGeneration = 1, layer = layer, overdue = false,
    waitBucket = waitBucket, workRevision = 0, routeRevision = routeRevision, expiresAt = at(expiresAt),
)

internal fun boots(vararg nodes: String): Map<NodeId, IncarnationId> =
    nodes.associate { NodeId(it) to IncarnationId("boot-$it") }

internal fun routeEvent(
    origin: String,
    sequence: Long,
    digit: Char = 'c',
    kind: RouteEventKind = RouteEventKind.ADVERTISEMENT,
    issuedAt: Long = 1_000,
    expiresAt: Long = 50_000,
    routeExpiresAt: Long = 40_000,
): RouteEvent {
    // Only advertisements carry candidate id, hash and route expiry; other kinds leave them null.
    val advertises = kind == RouteEventKind.ADVERTISEMENT
    return RouteEvent(
        kind, RouteEventId("ev-$origin-$sequence-$digit"), NodeId(origin), IncarnationId("boot-$origin"), NodeId("gw"),
        GatewayEpoch(1), hash('a'), OriginSequence(sequence), hash(digit),
        advertisedCandidateId = if (advertises) RouteCandidateId("RC-$origin") else null,
        advertisedCandidateHash = if (advertises) hash('d') else null,
        advertisedRouteExpiresAt = if (advertises) at(routeExpiresAt) else null,
        issuedAt = at(issuedAt), expiresAt = at(expiresAt),
    )
}

/**
 * The proof is minted for testing around the event, with a default clock of 10_000.
 */
internal fun RouteEventReducer.apply(state: RouteStreamState, event: RouteEvent, now: Long = 10_000) =
    reduce(state, VerifiedRouteProof.mintForTesting(event), at(now))
