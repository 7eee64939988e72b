/*
 * Enforces the per-session admission rules for DATA, ACK and CLOSE frames once two OPEN frames
 * have been negotiated into a manifest. DATA frames are checked against the manifest and recorded
 * twice: once in an admitted map that never shrinks, and once in a pending map. An ACK travelling
 * the opposite way removes the pending entry after an exact correlation check. The item and byte
 * counters are shared by both directions. Every time-bearing call first checks that the clock lies
 * within the session window.
 */
package com.alvora.c2r.runtime.simplev1

class SimpleV1SessionGuard(
    val context: SimpleV1EndpointContext,
    localOpen: SimpleV1OpenFrame,
    remoteOpen: SimpleV1OpenFrame,
    val startedAtElapsedRealtimeMillis: Long
) {
    /**
     * Runs before the init block below, so a failing negotiation throws before the start time is
     * checked.
     */
    val negotiatedManifest = SimpleV1Negotiation.negotiate(context, localOpen, remoteOpen)

    /**
     * associateBy keeps the last entry when work IDs repeat.
     */
    private val outboundAdmissionByWorkId = negotiatedManifest.outboundFromLocal
        .associateBy { it.workId }
    private val inboundAdmissionByWorkId = negotiatedManifest.inboundToLocal
        .associateBy { it.workId }
    /**
     * Holds every distinct DATA frame admitted per transfer ID for the whole session, so a
     * transfer ID can never be rebound to a different frame.
     */
    private val admittedOutboundByTransferId = LinkedHashMap<String, SimpleV1DataFrame>()
    private val admittedInboundByTransferId = LinkedHashMap<String, SimpleV1DataFrame>()
    /**
     * Holds DATA still awaiting an ACK; acknowledged entries are removed.
     */
    private val pendingOutboundByTransferId = LinkedHashMap<String, PendingData>()
    private val pendingInboundByTransferId = LinkedHashMap<String, PendingData>()

    init {
        require(startedAtElapsedRealtimeMillis >= 0L) {
            "session start elapsed time must be non-negative"
        }
    }

    /**
     * Counts distinct DATA admissions across both directions; identical retransmits are not
     * counted.
     */
    var dataItemCount = 0
        private set
    var dataByteCount = 0
        private set

    val pendingOutboundCount: Int get() = pendingOutboundByTransferId.size
    val pendingInboundCount: Int get() = pendingInboundByTransferId.size

    /**
     * Paired with admitInboundAck, which clears the pending entry this call creates.
     */
    fun admitOutboundData(data: SimpleV1DataFrame, nowElapsedRealtimeMillis: Long) {
        SimpleV1Negotiation.requireFrameDirection(data, context, outbound = true)
        admitData(
            data = data,
            nowElapsedRealtimeMillis = nowElapsedRealtimeMillis,
            admissionByWorkId = outboundAdmissionByWorkId,
            admittedByTransferId = admittedOutboundByTransferId,
            pendingByTransferId = pendingOutboundByTransferId,
            directionLabel = "outbound"
        )
    }

    /**
     * Paired with admitOutboundAck, which clears the pending entry this call creates.
     */
    fun admitInboundData(data: SimpleV1DataFrame, nowElapsedRealtimeMillis: Long) {
        SimpleV1Negotiation.requireFrameDirection(data, context, outbound = false)
        admitData(
            data = data,
            nowElapsedRealtimeMillis = nowElapsedRealtimeMillis,
            admissionByWorkId = inboundAdmissionByWorkId,
            admittedByTransferId = admittedInboundByTransferId,
            pendingByTransferId = pendingInboundByTransferId,
            directionLabel = "inbound"
        )
    }

    fun admitInboundAck(ack: SimpleV1AckFrame, nowElapsedRealtimeMillis: Long) {
        requireActiveTime(nowElapsedRealtimeMillis)
        SimpleV1Negotiation.requireFrameDirection(ack, context, outbound = false)
        SimpleV1WireCodec.encodedSizeBytes(ack)
        val pending = requireNotNull(
            pendingOutboundByTransferId[ack.correlation.transferId]
        ) { "ACK has no pending outbound DATA" }
        // Correlation is checked before removal, so a mismatched ACK leaves the pending entry in
        // place.
        ack.requireExactCorrelation(pending.data)
        pendingOutboundByTransferId.remove(ack.correlation.transferId)
    }

    /**
     * Records the local side's ACK for inbound DATA, which releases that transfer from the inbound
     * pending map.
     */
    fun admitOutboundAck(ack: SimpleV1AckFrame, nowElapsedRealtimeMillis: Long) {
        requireActiveTime(nowElapsedRealtimeMillis)
        SimpleV1Negotiation.requireFrameDirection(ack, context, outbound = true)
        SimpleV1WireCodec.encodedSizeBytes(ack)
        val pending = requireNotNull(
            pendingInboundByTransferId[ack.correlation.transferId]
        ) { "ACK has no pending inbound DATA" }
        ack.requireExactCorrelation(pending.data)
        pendingInboundByTransferId.remove(ack.correlation.transferId)
    }

    /**
     * Maps each inbound frame kind to the action the caller must take. CLOSE is only validated and
     * changes no state, and OPEN is rejected because negotiation already happened at construction.
     */
    fun receive(frame: SimpleV1Frame, nowElapsedRealtimeMillis: Long): SimpleV1InboundAction {
        return when (frame) {
            is SimpleV1DataFrame -> {
                admitInboundData(frame, nowElapsedRealtimeMillis)
                SimpleV1InboundAction.COMMIT_DATA_THEN_ACK
            }
            is SimpleV1AckFrame -> {
                admitInboundAck(frame, nowElapsedRealtimeMillis)
                SimpleV1InboundAction.ACK_CORRELATED_NO_REPLY
            }
            is SimpleV1CloseFrame -> {
                requireActiveTime(nowElapsedRealtimeMillis)
                SimpleV1Negotiation.requireFrameDirection(frame, context, outbound = false)
                SimpleV1WireCodec.encodedSizeBytes(frame)
                SimpleV1InboundAction.CLOSE_ADVISORY_NO_REPLY
            }
            is SimpleV1OpenFrame ->
                throw IllegalArgumentException("OPEN was already negotiated")
        }
    }

    fun isOutboundAckOverdue(transferId: String, nowElapsedRealtimeMillis: Long): Boolean {
        requireActiveTime(nowElapsedRealtimeMillis)
        // Unknown or already acknowledged transfer IDs report not overdue instead of throwing.
        val pending = pendingOutboundByTransferId[transferId] ?: return false
        // The comparison is strict: with admission at 1000 and a deadline D, the call returns
        // false at 1000 + D and true one millisecond later. A retransmit resets the admission
        // time, which restarts the deadline.
        return nowElapsedRealtimeMillis - pending.lastAdmittedAtElapsedRealtimeMillis >
            SimpleV1ProtocolLimits.ACK_DEADLINE_MILLIS
    }

    private fun admitData(
        data: SimpleV1DataFrame,
        nowElapsedRealtimeMillis: Long,
        admissionByWorkId: Map<String, SimpleV1ManifestEntry>,
        admittedByTransferId: MutableMap<String, SimpleV1DataFrame>,
        pendingByTransferId: MutableMap<String, PendingData>,
        directionLabel: String
    ) {
        requireActiveTime(nowElapsedRealtimeMillis)
        // The frame's manifest entry must equal the entry negotiated for its work ID, not merely
        // name the same work.
        require(admissionByWorkId[data.transfer.workId] == data.manifestEntry) {
            "$directionLabel DATA was not exactly admitted by OPEN manifests"
        }
        // FieldProbe subjects are restricted to a single hop between the two connected nodes.
        val fieldProbe = data.subject as? SimpleV1FieldProbe
        if (fieldProbe != null) {
            require(data.transfer.layer == SimpleV1MessageLayer.D) {
                "$directionLabel FieldProbe DATA must use the lowest-priority D layer"
            }
            require(data.transfer.hopCount == 0) {
                "$directionLabel FieldProbe DATA is hop-local and must use hop count zero"
            }
            require(
                fieldProbe.originNodeId == data.senderNodeId &&
                    fieldProbe.targetNodeId == data.actualPeerNodeId
            ) {
                "$directionLabel FieldProbe identity does not match this connected pair"
            }
        }
        // Runs before any map or counter changes, so a frame that fails here leaves the session
        // state untouched.
        SimpleV1WireCodec.encodedSizeBytes(data)

        val existing = admittedByTransferId[data.transfer.transferId]
        require(existing == null || existing == data) {
            "$directionLabel DATA reuses a transfer ID for a different subject"
        }
        // An identical retransmit only refreshes the pending timestamp. It also puts back a
        // transfer whose ACK had already removed it from pending.
        if (existing != null) {
            pendingByTransferId[data.transfer.transferId] =
                PendingData(
                    data = existing,
                    lastAdmittedAtElapsedRealtimeMillis = nowElapsedRealtimeMillis
                )
            return
        }
        // Each work ID may have at most one pending transfer per direction.
        require(
            pendingByTransferId.values.none {
                it.data.transfer.workId == data.transfer.workId &&
                    it.data.transfer.transferId != data.transfer.transferId
        }) { "$directionLabel work already has a different pending transfer" }

        // Both limits are checked before either counter changes. With the item count at
        // MAX_DATA_ITEMS - 1, one new frame passes and the next one fails.
        val nextItemCount = dataItemCount + 1
        val nextByteCount = dataByteCount + data.subject.canonicalSizeBytes
        require(nextItemCount <= SimpleV1ProtocolLimits.MAX_DATA_ITEMS) {
            "session DATA item limit exceeded"
        }
        require(nextByteCount <= SimpleV1ProtocolLimits.MAX_DATA_BYTES) {
            "session DATA byte limit exceeded"
        }
        dataItemCount = nextItemCount
        dataByteCount = nextByteCount
        admittedByTransferId[data.transfer.transferId] = data
        pendingByTransferId[data.transfer.transferId] =
            PendingData(
                data = data,
                lastAdmittedAtElapsedRealtimeMillis = nowElapsedRealtimeMillis
            )
    }

    /**
     * Accepts a time from the start up to start + MAX_SESSION_MILLIS inclusive. With a start of
     * 5000, 4999 fails, 5000 + MAX_SESSION_MILLIS passes, and one millisecond more fails.
     */
    private fun requireActiveTime(nowElapsedRealtimeMillis: Long) {
        require(nowElapsedRealtimeMillis >= startedAtElapsedRealtimeMillis) {
            "session elapsed time moved backwards"
        }
        require(
            nowElapsedRealtimeMillis - startedAtElapsedRealtimeMillis <=
                SimpleV1ProtocolLimits.MAX_SESSION_MILLIS
        ) { "session active transfer time exceeded" }
    }

    private data class PendingData(
        val data: SimpleV1DataFrame,
        val lastAdmittedAtElapsedRealtimeMillis: Long
    )
}
