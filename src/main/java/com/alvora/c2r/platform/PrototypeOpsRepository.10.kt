package com.alvora.c2r.platform

internal class PrototypeOpsRepository(private val dao: PrototypeOpsDao) : AutoCloseable {

    // Reads the recent records and counts from the dao and pushes them into the mesh state.
    private suspend fun publishUiState() {
        val messages = dao.recentRecords(limit = 30)
        // asReversed flips the dao's order, so the snapshots run opposite to how recentRecords
        // returns them.
        PrototypeMeshState.replaceMessages(messages.asReversed().map { it.toMessageSnapshot() })
        // If a peer id appears twice, associate keeps the last count.
        PrototypeMeshState.updateUnreadTextCounts(
            dao.unreadInboundTextCounts().associate { it.peerNodeId to it.unreadCount },
        )
        PrototypeMeshState.updateFieldDataInventory(
            sessions = dao.countFieldTestSessions(),
            uploadable = dao.countUploadableFieldTestEvents(),
        )
        val queued = dao.countQueued()
        // Five delivery states are summed into one forwarded figure.
        val forwarded = dao.countState("SENT_TO_PEER") +
            dao.countState("DIRECT_DELIVERED") +
            dao.countState("READ") +
            dao.countState("SERVER_ACCEPTED") +
            dao.countState("FORWARDED")
        val relayed = dao.countState("RECEIVED") + dao.countState("RELAY_PENDING")
        val retry = dao.countState("RETRY_PENDING")
        val failed = dao.countState("FAILED")
        val gatewayPending = dao.countGatewayPending()
        val gatewayReady = dao.countState("GATEWAY_READY")
        val fieldEvents = dao.countFieldTestEvents()
        // Stays null when the dao has no batch. takeLast and take return the whole string when it
        // is shorter, so short ids and hashes never throw.
        val latestBatch = dao.latestGatewayBatch()?.let {
            "${it.batchId.takeLast(10)} • ${it.recordCount} • ${it.payloadPreviewHash.take(12)}"
        }
        PrototypeMeshState.updateOperationsSummary(
            PrototypeOperationsSummary(
                queued = queued,
                forwarded = forwarded,
                relayed = relayed,
                retry = retry,
                failed = failed,
                gatewayPending = gatewayPending,
                gatewayReady = gatewayReady,
                fieldTestEvents = fieldEvents,
                latestBatch = latestBatch,
            ),
        )
    }
}
