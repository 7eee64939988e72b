/*
 * Adapts the core gateway lease evaluator to the simple-v1 authority interface. It runs the
 * evaluator and moves the replay floor forward only on acceptance. When a lease is given, it also
 * derives an exit root label and caps that label's expiry at the authenticated session's expiry.
 * The decision, floor and capped root are returned together.
 */
package com.alvora.c2r.platform.simplev1

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.routing.ExitRootPolicy
import com.alvora.c2r.core.routing.GatewayLeaseDecision
import com.alvora.c2r.core.routing.GatewayLeaseEvaluator
import com.alvora.c2r.core.routing.GatewayLeaseReplayFloor
import com.alvora.c2r.core.routing.GatewayRuntimeEvidence
import com.alvora.c2r.core.routing.VerifiedGatewayLease

internal class CoreSimpleV1GatewayLeaseAuthority(
    private val evaluator: GatewayLeaseEvaluator = GatewayLeaseEvaluator(),
) : SimpleV1GatewayLeaseAuthority {
    override fun evaluate(
        localNodeId: NodeId,
        runtimeEvidence: GatewayRuntimeEvidence,
        lease: VerifiedGatewayLease?,
        now: EpochMillis,
        replayFloor: GatewayLeaseReplayFloor,
        labelSequence: Long,
    ): SimpleV1GatewayLeaseEvaluation {
        val decision = evaluator.evaluate(
            localNodeId = localNodeId,
            runtimeEvidence = runtimeEvidence,
            lease = lease,
            now = now,
            replayFloor = replayFloor,
        )
        // Only an Accepted decision carries a floor to adopt. Rejected decisions, and merges that
        // return null, leave the caller's floor unchanged.
        val nextFloor = (decision as? GatewayLeaseDecision.Accepted)?.replayFloor
            ?.let { GatewayLeaseReplayFloor.merge(replayFloor, it) ?: replayFloor }
            ?: replayFloor
        // Root is null without a lease. For example, a label expiring at 5000 under a session
        // expiring at 3000 ends up at 3000.
        val root = lease?.let { ExitRootPolicy.labelFor(it, decision, labelSequence, now) }
        // The root label never outlives the authenticated gateway session.
        val boundedRoot = runtimeEvidence.authenticatedSession?.expiresAt?.let { sessionExpiry ->
            root?.copy(expiresAt = EpochMillis(minOf(root.expiresAt.value, sessionExpiry.value)))
        } ?: root
        return SimpleV1GatewayLeaseEvaluation(decision, nextFloor, boundedRoot)
    }
}
