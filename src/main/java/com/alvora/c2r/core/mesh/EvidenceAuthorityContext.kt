/*
 * Captures the parts of one verified mesh record that delivery evidence is checked against: its
 * id, hash, origin, optional single destination, and creation and expiry times. The constructor is
 * private, so every context comes from forVerifiedRecord and mirrors an accepted envelope.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.core.model.VisibilityScope
import com.alvora.c2r.core.protocol.VerifiedMeshRecord

/**
 * Record binding and time fields are internal to this module, while origin and destination are
 * public.
 */
class EvidenceAuthorityContext private constructor(
    internal val recordId: RecordId,
    internal val recordHash: ContentHash,
    val originNodeId: NodeId,
    val destinationNodeId: NodeId?,
    internal val createdAt: EpochMillis,
    internal val expiresAt: EpochMillis
) {
    companion object {
        fun forVerifiedRecord(record: VerifiedMeshRecord): EvidenceAuthorityContext {
            val accepted = record.record
            // Only node-addressed visibilities carry a single destination.
            val destination = when (val visibility = accepted.envelope.visibility) {
                is VisibilityScope.DirectNode -> visibility.recipient
                is VisibilityScope.MissionRecipient -> visibility.recipient
                // Command-center, cluster and public-mesh visibilities name no single node, so
                // these give a null destination.
                VisibilityScope.CommandCenter,
                is VisibilityScope.DirectCluster,
                VisibilityScope.PublicMesh -> null
            }
            return EvidenceAuthorityContext(
                recordId = accepted.envelope.recordId,
                recordHash = accepted.recordHash,
                originNodeId = accepted.envelope.originNodeId,
                destinationNodeId = destination,
                createdAt = accepted.envelope.createdAt,
                expiresAt = accepted.envelope.expiresAt
            )
        }
    }
}
