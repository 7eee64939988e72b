/*
 * Reads frames from a negotiated SimpleV1 socket session until the scope stops, the peer closes or
 * a frame fails, and reports that end through two deferreds. DATA frames are committed, through
 * the field-test committer for FieldProbe subjects or through the coordinator for all others, then
 * acknowledged. ACK frames resolve the waiter registered under their transfer id. Every inbound
 * frame and outbound ack passes the shared guard under the session's guardMutex before it is acted
 * on or written. Counters, work-id sets and waiter maps are the session's own objects, which the
 * reader updates in place.
 */
package com.alvora.c2r.platform

import android.os.SystemClock
import com.alvora.c2r.data.local.OutboundAcknowledgementResult
import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1CloseFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1Frame
import com.alvora.c2r.runtime.simplev1.SimpleV1OpenFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionGuard
import com.alvora.c2r.runtime.simplev1.SimpleV1WireCodec
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal class SimpleV1SocketSessionReader(
    private val session: SimpleV1SocketSession,
    private val remoteClosed: CompletableDeferred<Unit>,
    private val readerFailure: CompletableDeferred<Throwable?>,
    private val guard: SimpleV1SessionGuard
) {
    /**
     * These are read from the session once, at construction; counters and collections stay shared
     * with it, while plain values such as peerNodeId and fieldTestOnly keep their
     * construction-time value.
     */
    private val inboundCommitCount = session.inboundCommitCount
    private val acknowledgedCount = session.acknowledgedCount
    private val newlyCommittedInboundRecords = session.newlyCommittedInboundRecords
    private val guardMutex = session.guardMutex
    private val inboundAcknowledgedWorkIds = session.inboundAcknowledgedWorkIds
    private val pendingAcknowledgements = session.pendingAcknowledgements
    private val pendingFieldAcknowledgements = session.pendingFieldAcknowledgements
    private val fieldTestEvents = session.fieldTestEvents
    private val peerNodeId = session.peerNodeId
    private val fieldTestOnly = session.fieldTestOnly
    private val fieldTestLimiter = session.fieldTestLimiter
    private val fieldTestEvidenceSink = session.fieldTestEvidenceSink
    private val coordinator = session.coordinator
    private suspend fun write(frame: SimpleV1Frame) = session.write(frame)

        /**
         * readerFailure ends with null when the loop stops or is cancelled, and with the throwable
         * for any other error, which also stops the loop.
         */
        suspend fun read(scope: CoroutineScope) {
            try {
                while (scope.isActive) {
                    val frame = try {
                        SimpleV1WireCodec.readFrame(session.socket.getInputStream())
                    } catch (_: SocketTimeoutException) {
                        // Keep waiting for the peer or an explicit local cancellation.
                        continue
                    }
                    when (frame) {
                        is SimpleV1DataFrame -> handleData(frame)
                        is SimpleV1AckFrame -> handleAck(frame)
                        is SimpleV1CloseFrame -> remoteClosed.complete(Unit)
                        is SimpleV1OpenFrame -> error("unexpected_open_after_negotiation")
                    }
                }
                // A CLOSE frame only completes remoteClosed; the loop keeps reading until the
                // scope stops or the read throws.
                readerFailure.complete(null)
            } catch (_: CancellationException) {
                readerFailure.complete(null)
            } catch (failure: Throwable) {
                readerFailure.complete(failure)
                // Releases waiters, with false for ordinary acks and null for field-test acks, so
                // senders blocked on them resume after the reader dies.
                pendingAcknowledgements.values.forEach { it.complete(false) }
                pendingFieldAcknowledgements.values.forEach {
                    it.completion.complete(null)
                }
            }
        }

        private suspend fun handleData(frame: SimpleV1DataFrame) {
            // guardMutex wraps only the guard call, not the commit or socket write that follows.
            guardMutex.withLock {
                guard.admitInboundData(frame, SystemClock.elapsedRealtime())
            }
            val fieldProbe = frame.subject as? SimpleV1FieldProbe
            if (fieldProbe != null) {
                // require throws IllegalArgumentException, so a FieldProbe outside a field-test
                // session or over the limiter's quota ends the whole reader.
                require(fieldTestOnly) {
                    "FieldProbe DATA is outside a Field Test quantum"
                }
                require(
                    fieldTestLimiter.tryAdmit(SystemClock.elapsedRealtime())
                ) { "Field Test quantum limit exceeded" }
                // The probe is committed durably before any ack exists, so an ack is sent only for
                // data already persisted.
                val ack = SimpleV1FieldTestInboundCommitter.commitAfterDurableReceive(
                    frame,
                    peerNodeId,
                    fieldTestEvidenceSink
                )
                // The ack is admitted by the guard before it is written, so a refused ack never
                // reaches the socket.
                guardMutex.withLock {
                    guard.admitOutboundAck(ack, SystemClock.elapsedRealtime())
                }
                write(ack)
                fieldTestEvidenceSink.recordAcknowledgementSent(
                    fieldProbe,
                    peerNodeId
                )
                // Work id and counters change only after write returns; a failed write leaves them
                // untouched.
                inboundAcknowledgedWorkIds += frame.transfer.workId
                fieldTestEvents.markReceived(fieldProbe.sequence)
                inboundCommitCount.incrementAndGet()
                return
            }
            when (val commit = coordinator.commitInboundData(frame, peerNodeId)) {
                is SimpleV1InboundCommit.RecordCommitted -> {
                    guardMutex.withLock {
                        guard.admitOutboundAck(
                            commit.acknowledgementFrame,
                            SystemClock.elapsedRealtime()
                        )
                    }
                    write(commit.acknowledgementFrame)
                    inboundAcknowledgedWorkIds += frame.transfer.workId
                    inboundCommitCount.incrementAndGet()
                    // A replayed record is still acked and counted, but is added to the
                    // new-records list only the first time.
                    if (!commit.wasReplay) {
                        newlyCommittedInboundRecords += commit.record
                    }
                }
                is SimpleV1InboundCommit.FactCommitted -> {
                    guardMutex.withLock {
                        guard.admitOutboundAck(
                            commit.acknowledgementFrame,
                            SystemClock.elapsedRealtime()
                        )
                    }
                    write(commit.acknowledgementFrame)
                    inboundAcknowledgedWorkIds += frame.transfer.workId
                    inboundCommitCount.incrementAndGet()
                }
                is SimpleV1InboundCommit.Rejected -> {
                    // The rejection reason becomes part of the failure message, e.g. reason
                    // duplicate gives inbound_commit_duplicate.
                    error("inbound_commit_${commit.reason}")
                }
            }
        }

        private suspend fun handleAck(frame: SimpleV1AckFrame) {
            guardMutex.withLock {
                guard.admitInboundAck(frame, SystemClock.elapsedRealtime())
            }
            // Field-test waiters are checked first; a transfer id found there never reaches the
            // coordinator.
            val pendingField = pendingFieldAcknowledgements
                .remove(frame.correlation.transferId)
            if (pendingField != null) {
                val proof = try {
                    SimpleV1FieldTestAckVerifier.requireExact(
                        pendingField.data,
                        frame
                    )
                } catch (failure: Throwable) {
                    // The waiter gets null before the failure is rethrown, so it does not hang
                    // when the verifier rejects the ack and the reader fails.
                    pendingField.completion.complete(null)
                    throw failure
                }
                pendingField.completion.complete(proof)
                return
            }
            val result = coordinator.acknowledge(frame)
            // Every result other than Acknowledged counts as not accepted, so the waiter gets
            // false and acknowledgedCount stays the same.
            val accepted = result is OutboundAcknowledgementResult.Acknowledged
            if (accepted) {
                acknowledgedCount.incrementAndGet()
            }
            // If no waiter is registered for this transfer id, the result is only counted.
            pendingAcknowledgements
                .remove(frame.correlation.transferId)
                ?.complete(accepted)
        }

    }
