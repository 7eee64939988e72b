package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.OutboundWorkId
import com.alvora.c2r.core.model.ReceiptId
import com.alvora.c2r.core.model.RecordId
import com.alvora.c2r.runtime.OutboundAcknowledgementRejection
import com.alvora.c2r.runtime.OutboundAcknowledgementResult
import com.alvora.c2r.runtime.SimpleV1OperationalAuthority
import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFact
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFactCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1Record
import com.alvora.c2r.runtime.simplev1.SimpleV1RecordCommit
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import com.alvora.c2r.runtime.simplev1.SimpleV1TransferMetadata
import com.alvora.c2r.runtime.simplev1.toDomain
import java.util.UUID

class SimpleV1PlatformCoordinator(
    private val authority: SimpleV1OperationalAuthority,
    private val localNodeId: String,
    private val clock: Clock,
) {
    /**
     * Each call generates a fresh transferId, so rebuilding a frame for the same work gives a new
     * transferId with the same workId.
     */
    fun dataFrame(
        session: SimpleV1SessionIdentity,
        peerNodeId: String,
        prepared: SimpleV1PreparedTransfer,
    ): SimpleV1DataFrame =
        SimpleV1DataFrame(
            session = session,
            senderNodeId = localNodeId,
            receiverNodeId = peerNodeId,
            metadata =
                SimpleV1TransferMetadata(
                    workId = prepared.work.workId.value,
                    transferId = "x-${UUID.randomUUID()}",
                    messageLayer = prepared.work.messageLayer.toWireLayer(),
                    routeRevision = session.routeRevision,
                    hopCount = prepared.work.hopCount,
                ),
            subject = prepared.subject,
        )

    suspend fun recordSocketWrite(workId: OutboundWorkId): OutboundWork? = authority.recordOutboundAttempt(workId)

    /**
     * Returns null when the work item is unknown. The caller's delay is only a base: the retry
     * policy derives the actual delay from the stored attempt count.
     */
    suspend fun scheduleRetry(
        workId: OutboundWorkId,
        failureCode: String,
        delayMillis: Long,
    ): OutboundWork? {
        val current = authority.outboundWork(workId) ?: return null
        val bounded =
            SimpleV1RetryPolicy.nextDelayMillis(
                attempts = current.attemptCount,
                baseDelayMillis = delayMillis.coerceAtLeast(1L),
            )
        // Passes the current attempt count unchanged. The failure code is cut to its first 128
        // characters.
        return authority.scheduleOutboundRetry(
            workId = workId,
            attemptCount = current.attemptCount,
            nextAttemptAtUnixMillis = clock.now().plusBounded(bounded),
            failureCode = failureCode.take(128),
        )
    }

    /**
     * Records carry the previous hop into the commit, but delivery facts do not. Field probes are
     * always rejected here.
     */
    suspend fun commitInboundData(
        data: SimpleV1DataFrame,
        previousHopNodeId: String,
    ): SimpleV1InboundCommit =
        when (val subject = data.subject) {
            is SimpleV1Record -> commitInboundRecord(data, subject.toDomain(), previousHopNodeId)
            is SimpleV1DeliveryFact -> commitInboundFact(data, subject.toDomain())
            is SimpleV1FieldProbe -> SimpleV1InboundCommit.Rejected("field_probe_requires_diagnostic_runtime")
        }

    suspend fun acknowledge(ack: SimpleV1AckFrame): OutboundAcknowledgementResult {
        val workId = OutboundWorkId(ack.correlation.workId)
        return when (val commit = ack.commit) {
            is SimpleV1RecordCommit ->
                authority.acknowledgeRecordWork(
                    workId = workId,
                    acknowledgement = commit.committedFact.toDomain(),
                )
            is SimpleV1DeliveryFactCommit -> {
                // Prefer the stored fact; otherwise build the confirmation from the ack's correlation.
                val exactAcknowledgement =
                    authority.deliveryFact(ReceiptId(commit.confirmation.factId))
                        ?.let {
                            // When the fact is stored locally, its record id and content hash
                            // replace the ack's correlation values. recordCommittedAt stays null
                            // in both branches.
                            DeliveryFactCommitConfirmation(
                                receiptId = it.receiptId,
                                recordId = it.recordId,
                                contentHash = it.contentHash,
                                recordCommittedAt = null,
                            )
                        }
                        ?: DeliveryFactCommitConfirmation(
                            receiptId = ReceiptId(commit.confirmation.factId),
                            recordId = RecordId(ack.correlation.subjectId),
                            contentHash = ContentHash(ack.correlation.subjectHash),
                            recordCommittedAt = null,
                        )
                authority.acknowledgeFactWork(workId, exactAcknowledgement)
            }
            is SimpleV1FieldProbeCommit ->
                OutboundAcknowledgementResult.Rejected(
                    workId = workId,
                    reason = OutboundAcknowledgementRejection.WRONG_SUBJECT_TYPE,
                    currentState = null,
                )
        }
    }

}
