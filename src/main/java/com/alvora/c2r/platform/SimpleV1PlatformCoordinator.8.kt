package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState
import com.alvora.c2r.core.LocalFactCreateResult
import com.alvora.c2r.core.SimpleV1OperationalAuthority
import java.nio.charset.StandardCharsets

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: NodeId,
) {
    suspend fun markThreadRead(peerNodeId: NodeId): Int {
        // Only the 100 most recent records are scanned, so older messages from this peer are left
        // unmarked.
        return authority.recentRecords(100).mapNotNull { record ->
            val destinationNode = (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
            if (
                record.originNodeId == peerNodeId &&
                destinationNode == localNodeId &&
                record.recordType in USER_MESSAGE_TYPES
            ) {
                // Only results that are Stored are kept; any other result becomes null and is left
                // out of the returned count.
                markRead(record.recordId).takeIf { it is LocalFactCreateResult.Stored }
            } else {
                null
            }
        }.count()
    }

    suspend fun publishUiProjection(labelForNode: (NodeId) -> String) {
        // The projection covers at most 30 recent records, and every count below is for this
        // window only. Ties on createdAt are ordered by recordId so the order is stable.
        val recentUserRecords = authority.recentRecords(PublishRecordLimit)
            .filter { record ->
                val destinationNode = (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
                // Records where neither end is this node are excluded.
                record.recordType in USER_MESSAGE_TYPES &&
                    (record.originNodeId == localNodeId || destinationNode == localNodeId)
            }
            .sortedWith(
                compareBy<SimpleV1Record> { it.createdAt.epochMillis }
                    .thenBy { it.recordId },
            )

        var queued = 0
        var sentToServer = 0
        var failedCount = 0
        // Insertion order follows the sorted records, so peers appear in order of their oldest
        // unread message.
        val unread = linkedMapOf<String, Int>()
        val messages = recentUserRecords.map { record ->
            val outbound = record.originNodeId == localNodeId
            val canonicalNodePeer = if (outbound) {
                (record.finalDestination as? OperationalEndpoint.Node)?.nodeId
            } else {
                record.originNodeId
            }
            val deliveryState = authority.deliveryState(record.recordId)
            if (outbound) {
                // An outbound record with no delivery state adds to none of the three totals.
                when (deliveryState) {
                    UserVisibleDeliveryState.SENDING -> queued++
                    UserVisibleDeliveryState.SENT_TO_SERVER,
                    UserVisibleDeliveryState.DELIVERED,
                    UserVisibleDeliveryState.READ,
                    -> sentToServer++
                    UserVisibleDeliveryState.FAILED -> failedCount++
                    null -> Unit
                }
            } else if (deliveryState != UserVisibleDeliveryState.READ && canonicalNodePeer != null) {
                // Inbound records with no delivery state count as unread.
                unread[canonicalNodePeer.value] = (unread[canonicalNodePeer.value] ?: 0) + 1
            }
            PrototypeMessageSnapshot(
                direction = if (outbound) {
                    PrototypeMessageDirection.OUTBOUND
                } else {
                    PrototypeMessageDirection.INBOUND
                },
                peerLabel = when {
                    // Server destinations and bulletins are labelled "server" before any node
                    // label is looked up.
                    record.finalDestination == OperationalEndpoint.Server -> "server"
                    record.recordType == RecordType.BULLETIN -> "server"
                    canonicalNodePeer != null -> labelForNode(canonicalNodePeer)
                    else -> "mesh"
                },
                body = record.canonicalPayload.copyBytes().toString(StandardCharsets.UTF_8),
                createdAtMillis = record.createdAt.epochMillis,
                recordType = record.recordType.wireValue,
                deliveryState = if (outbound) deliveryState?.toUiCode() else null,
                peerNodeId = canonicalNodePeer?.value,
            )
        }
        PrototypeMeshState.replaceMessages(messages)
        PrototypeMeshState.updateUnreadTextCounts(unread)
        // downloadedPackageCount counts every inbound record in the window, whether read or not.
        PrototypeMeshState.updateOperationsSummary(
            PrototypeOperationsSummary(
                queuedCount = queued,
                sentToServerCount = sentToServer,
                downloadedPackageCount = recentUserRecords.count { it.originNodeId != localNodeId },
                deliveryProofFailedCount = failedCount,
            ),
        )
    }

    private companion object {
        private const val PublishRecordLimit = 30
    }
}
