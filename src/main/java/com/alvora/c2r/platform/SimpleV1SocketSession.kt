/*
 * Runs one Simple V1 exchange over an already connected socket: both sides trade OPEN frames, this
 * side sends its prepared transfers or Field Test probes one at a time and waits for each
 * acknowledgement, then waits for the peer's accepted work to be committed locally, and finally
 * writes a CLOSE frame and returns counters. After the OPEN exchange a background
 * SimpleV1SocketSessionReader is started with this session, so it can reach the internal maps,
 * counters, mutexes and inbound collections below. Every outbound frame goes through write, which
 * serialises writers on one mutex. run bounds the whole exchange in time and turns any failure
 * into an ABORT CLOSE and an incomplete result.
 */
package com.alvora.c2r.platform

import android.os.SystemClock
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.runtime.simplev1.SimpleV1AckFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1CloseFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1CloseStatus
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1EndpointContext
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbe
import com.alvora.c2r.runtime.simplev1.SimpleV1FieldProbeCommitProof
import com.alvora.c2r.runtime.simplev1.SimpleV1Frame
import com.alvora.c2r.runtime.simplev1.SimpleV1ManifestEntry
import com.alvora.c2r.runtime.simplev1.SimpleV1MessageLayer
import com.alvora.c2r.runtime.simplev1.SimpleV1OpenFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1PeerRole
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionGuard
import com.alvora.c2r.runtime.simplev1.SimpleV1SessionIdentity
import com.alvora.c2r.runtime.simplev1.SimpleV1SubjectType
import com.alvora.c2r.runtime.simplev1.SimpleV1WireCodec
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance serves one connection and one session identity; isRequester decides which side
 * opens the handshake, and fieldTestOnly selects between operational transfers and Field Test
 * probes.
 */
internal class SimpleV1SocketSession(
    internal val socket: Socket,
    internal val coordinator: SimpleV1PlatformCoordinator,
    private val localNodeId: String,
    internal val peerNodeId: String,
    private val sessionIdentity: SimpleV1SessionIdentity,
    private val isRequester: Boolean,
    private val localRole: SimpleV1PeerRole,
    private val peerRole: SimpleV1PeerRole,
    private val preparedTransfers: List<SimpleV1PreparedTransfer>,
    internal val fieldTestOnly: Boolean = false,
    private val preparedFieldProbes: List<SimpleV1PreparedFieldProbe> = emptyList(),
    internal val fieldTestEvidenceSink: SimpleV1FieldTestEvidenceSink =
        NoOpSimpleV1FieldTestEvidenceSink,
) {
    /**
     * A failing check throws IllegalArgumentException from the constructor, so no session exists
     * that mixes operational transfers with probes, or that carries more probes than one quantum
     * allows.
     */
    init {
        require(!fieldTestOnly || preparedTransfers.isEmpty()) {
            "Field Test quantum cannot piggyback operational transfers"
        }
        require(fieldTestOnly || preparedFieldProbes.isEmpty()) {
            "Field Test probes require a Field-Test-only session"
        }
        require(preparedFieldProbes.size <= SimpleV1FieldTestLimits.MAX_PROBES_PER_QUANTUM) {
            "Field Test quantum exceeds the probe limit"
        }
    }

    /**
     * Frame bytes are written under this lock so two callers of write cannot interleave their
     * frames on the stream.
     */
    private val writeMutex = Mutex()
    /**
     * Calls on the SimpleV1SessionGuard are made under this lock; it is internal so the reader can
     * take the same lock.
     */
    internal val guardMutex = Mutex()
    /**
     * Keyed by transfer id. The waiter is registered before the frame is written and removed on
     * write failure or timeout; run completes any that are left with false.
     */
    internal val pendingAcknowledgements =
        ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Keyed by probe transfer id; run completes any entry that is left with a null proof.
     */
    internal val pendingFieldAcknowledgements =
        ConcurrentHashMap<String, PendingFieldAcknowledgement>()
    /**
     * Counts data frames actually written, both transfers and probes, so it can be lower than the
     * offered count when a loop stops early.
     */
    private val writtenCount = AtomicInteger(0)
    internal val acknowledgedCount = AtomicInteger(0)
    internal val inboundCommitCount = AtomicInteger(0)
    internal val fieldTestLimiter = SimpleV1FieldTestQuantumLimiter()
    internal val fieldTestEvents = SimpleV1FieldTestEventCounter()
    /**
     * Any check of several ids must hold the set's own lock, as awaitAcceptedInboundWork does,
     * because the synchronized wrapper only guards single calls.
     */
    internal val inboundAcknowledgedWorkIds =
        Collections.synchronizedSet(LinkedHashSet<String>())
    internal val newlyCommittedInboundRecords =
        Collections.synchronizedList(mutableListOf<SimpleV1Record>())

    /**
     * The whole session is bounded at 8,000 + 500 = 8,500 ms. Any throwable, including that
     * timeout, ends in a failed result whose failureCode comes from toFailureCode.
     */
    suspend fun run(): SimpleV1SocketSessionResult {
        try {
            return withTimeout(CLOSE_WAIT_MILLIS + SESSION_GRACE_MILLIS) { runBounded() }
        } catch (error: Throwable) {
            // The ABORT frame is sent on a best-effort basis; a second failure while writing it is
            // dropped so the original error still decides the failure code.
            runCatching {
                write(
                    SimpleV1CloseFrame(
                        session = sessionIdentity,
                        senderNodeId = localNodeId,
                        actualPeerNodeId = peerNodeId,
                        status = SimpleV1CloseStatus.ABORT,
                        reasonCode = "SESSION_FAILURE",
                    ),
                )
            }
            // Completing every waiter that is still pending releases anything suspended on an
            // acknowledgement, instead of leaving it to its own timeout.
            pendingAcknowledgements.values.forEach { it.complete(false) }
            pendingFieldAcknowledgements.values.forEach { it.completion.complete(null) }
            val eventSnapshot = fieldTestEvents.snapshot()
            return SimpleV1SocketSessionResult(
                offeredCount = preparedTransfers.size + preparedFieldProbes.size,
                dataWrittenCount = writtenCount.get(),
                exactAcknowledgementCount = acknowledgedCount.get(),
                inboundCommitCount = inboundCommitCount.get(),
                newlyCommittedInboundRecords = newlyCommittedInboundRecords.toList(),
                fieldTestAttemptedSequences = eventSnapshot.attemptedSequences,
                fieldTestWrittenSequences = eventSnapshot.writtenSequences,
                fieldTestAcknowledgedSequences = eventSnapshot.acknowledgedSequences,
                fieldTestReceivedSequences = eventSnapshot.receivedSequences,
                completed = false,
                failureCode = error.toFailureCode(),
            )
        }
    }

    /**
     * coroutineScope makes the reader a child, so the block cannot return until the reader has
     * ended; cancelAndJoin below ends it.
     */
    private suspend fun runBounded(): SimpleV1SocketSessionResult = coroutineScope {
        socket.tcpNoDelay = true
        // From here on, each blocking read on the socket gives up after 750 ms with
        // SocketTimeoutException, and that includes the OPEN reads in exchangeOpen.
        socket.soTimeout = FRAME_READ_TIMEOUT_MILLIS
        // Taken before the OPEN exchange and used for the close wait, while startedAt is taken
        // after it and used for the guard and the inbound wait. If the handshake takes 300 ms, the
        // close budget is 300 ms shorter than the inbound budget.
        val sessionStartedAt = SystemClock.elapsedRealtime()
        val (localOpen, peerOpen) = exchangeOpen()
        val identity = SimpleV1EndpointContext(sessionIdentity, localNodeId, peerNodeId)
        val startedAt = SystemClock.elapsedRealtime()
        val guard = SimpleV1SessionGuard(identity, localOpen, peerOpen, startedAt)
        val peerClosed = CompletableDeferred<Unit>()
        val readerFailure = CompletableDeferred<Throwable?>()
        // Checked after negotiation and before the reader starts; a violation throws
        // IllegalArgumentException, which run reports as PROTOCOL_REJECTED.
        requireFieldTestIsolation(localOpen, peerOpen)
        val reader = launch(Dispatchers.IO) {
            SimpleV1SocketSessionReader(this@SimpleV1SocketSession, peerClosed, readerFailure, guard).read(this)
        }
        var allAcknowledged = true
        // Transfers are strictly sequential: each one is written and its acknowledgement awaited
        // before the next frame is built.
        for (transfer in preparedTransfers) {
            val transferFrame = coordinator.dataFrame(sessionIdentity, peerNodeId, transfer)
            val waiter = CompletableDeferred<Boolean>()
            pendingAcknowledgements[transferFrame.transfer.transferId] = waiter
            // The guard admits the frame before any bytes are written; if it throws, the frame is
            // never sent.
            guardMutex.withLock {
                guard.admitOutboundData(transferFrame, SystemClock.elapsedRealtime())
            }
            try {
                coordinator.recordSocketWrite(transfer.work.workId)
                write(transferFrame)
                writtenCount.incrementAndGet()
            } catch (error: Throwable) {
                pendingAcknowledgements.remove(transferFrame.transfer.transferId)
                coordinator.scheduleRetry(
                    transfer.work.workId,
                    "SOCKET_WRITE",
                    RETRY_DELAY_MILLIS,
                )
                throw error
            }
            // A timeout, which yields null, and an explicit false both count as not acknowledged.
            val acknowledged = withTimeoutOrNull(2_000L) {
                waiter.await()
            } == true
            if (!acknowledged) {
                allAcknowledged = false
                pendingAcknowledgements.remove(transferFrame.transfer.transferId)
                coordinator.scheduleRetry(
                    transfer.work.workId,
                    "ACK_TIMEOUT",
                    RETRY_DELAY_MILLIS,
                )
                // The transfers after this one are not written in this session, and the probe
                // phase below is skipped.
                break
            }
        }
        // The init checks mean a session with probes has no transfers, so allAcknowledged is still
        // true whenever probes are present.
        if (allAcknowledged && preparedFieldProbes.isNotEmpty()) {
            for (probe in preparedFieldProbes) {
                val nowMillis = SystemClock.elapsedRealtime()
                // A refusal from the quantum limiter ends the probe loop without setting
                // allAcknowledged to false.
                if (!fieldTestLimiter.tryAdmit(nowMillis)) break
                val frame = probe.dataFrame(sessionIdentity, localNodeId, peerNodeId)
                val waiter = CompletableDeferred<SimpleV1FieldProbeCommitProof?>()
                pendingFieldAcknowledgements[frame.transfer.transferId] =
                    PendingFieldAcknowledgement(frame, probe.probe, waiter)
                guardMutex.withLock {
                    guard.admitOutboundData(frame, SystemClock.elapsedRealtime())
                }
                fieldTestEvents.markAttempted(probe.probe.sequence)
                try {
                    write(frame)
                } catch (error: Throwable) {
                    pendingFieldAcknowledgements.remove(frame.transfer.transferId)
                    fieldTestEvidenceSink.recordFailure(
                        probe.probe,
                        peerNodeId,
                        FIELD_TEST_SEND_FAILED,
                        "Simple V1 socket write failed",
                    )
                    allAcknowledged = false
                    break
                }
                writtenCount.incrementAndGet()
                fieldTestEvents.markWritten(probe.probe.sequence)
                fieldTestEvidenceSink.recordSocketWrite(probe.probe, peerNodeId)
                // The acknowledgement wait is capped by whatever is left of the quantum. With 600
                // ms remaining it waits 600 ms; with 0 it does not wait at all and the result is
                // null.
                val remainingMillis =
                    fieldTestLimiter.remainingMillis(SystemClock.elapsedRealtime())
                val result =
                    if (remainingMillis > 0) {
                        withTimeoutOrNull(
                            minOf(2_000L, remainingMillis),
                        ) { waiter.await() }
                    } else {
                        null
                    }
                if (result == null) {
                    allAcknowledged = false
                    pendingFieldAcknowledgements.remove(frame.transfer.transferId)
                    fieldTestEvidenceSink.recordFailure(
                        probe.probe,
                        peerNodeId,
                        FIELD_TEST_TIMEOUT,
                        "Simple V1 committed-evidence ACK timeout",
                    )
                    break
                }
                fieldTestEvidenceSink.recordExactAcknowledgement(probe.probe, result, peerNodeId)
                fieldTestEvents.markAcknowledged(probe.probe.sequence)
                acknowledgedCount.incrementAndGet()
            }
        }
        // Holds the work ids this side accepted in its final OPEN, which exchangeOpen fills with
        // the peer's offers.
        val expectedInboundWorkIds = localOpen.accepted.mapTo(linkedSetOf()) { offer ->
            offer.workId
        }
        val inboundCommitted = awaitAcceptedInboundWork(
            expectedWorkIds = expectedInboundWorkIds,
            startedAt = startedAt,
            readerFailure = readerFailure,
        )
        val complete = allAcknowledged && inboundCommitted
        // Any incomplete session is closed as PARTIAL with reason ACK_TIMEOUT, even when it
        // stopped because a probe write failed.
        write(
            SimpleV1CloseFrame(
                session = sessionIdentity,
                senderNodeId = localNodeId,
                actualPeerNodeId = peerNodeId,
                status = if (complete) SimpleV1CloseStatus.DONE else SimpleV1CloseStatus.PARTIAL,
                reasonCode = if (complete) null else "ACK_TIMEOUT",
            ),
        )
        // A missing peer CLOSE within 250 ms (Field Test) or by 8 s after the session began
        // (otherwise) is not treated as an error.
        withTimeoutOrNull(
            timeMillis = if (fieldTestOnly) FIELD_TEST_CLOSE_WAIT_MILLIS else
                (CLOSE_WAIT_MILLIS - (SystemClock.elapsedRealtime() - sessionStartedAt))
                    .coerceAtLeast(0L),
        ) {
            peerClosed.await()
        }
        // A reader I/O failure is rethrown so the session reports it through run instead of as a
        // DONE or PARTIAL result. It is taken before the shutdown, whose end of input is none.
        val readerError = readerFailure.getCompletedOrNull()
        // Shutting down input unblocks the reader's pending read; runCatching ignores a socket
        // that is already closed.
        runCatching { socket.shutdownInput() }
        reader.cancelAndJoin()
        readerError?.let { throw it }
        val eventSnapshot = fieldTestEvents.snapshot()
        SimpleV1SocketSessionResult(
            offeredCount = preparedTransfers.size + preparedFieldProbes.size,
            dataWrittenCount = writtenCount.get(),
            exactAcknowledgementCount = acknowledgedCount.get(),
            inboundCommitCount = inboundCommitCount.get(),
            newlyCommittedInboundRecords = newlyCommittedInboundRecords.toList(),
            fieldTestAttemptedSequences = eventSnapshot.attemptedSequences,
            fieldTestWrittenSequences = eventSnapshot.writtenSequences,
            fieldTestAcknowledgedSequences = eventSnapshot.acknowledgedSequences,
            fieldTestReceivedSequences = eventSnapshot.receivedSequences,
            completed = complete,
            failureCode = if (complete) null else "ACK_TIMEOUT",
        )
    }

    /**
     * Checks the offers of both sides together. In a Field Test session they must be between one
     * and the probe limit, and all must be layer-D probes. In an operational session none may be a
     * probe.
     */
    private fun requireFieldTestIsolation(
        localOpen: SimpleV1OpenFrame,
        peerOpen: SimpleV1OpenFrame,
    ) {
        val offered = localOpen.offered + peerOpen.offered
        if (fieldTestOnly) {
            require(offered.isNotEmpty()) { "Field Test quantum negotiated no probes" }
            require(
                offered.size <= SimpleV1FieldTestLimits.MAX_PROBES_PER_QUANTUM,
            ) {
                "Field Test OPEN exceeds the quantum probe limit"
            }
            require(offered.all {
                it.subjectType == SimpleV1SubjectType.FIELD_PROBE &&
                    it.layer == SimpleV1MessageLayer.D
            }) {
                "Field Test OPEN cannot piggyback operational work"
            }
        } else {
            require(offered.none { it.subjectType == SimpleV1SubjectType.FIELD_PROBE }) {
                "operational OPEN cannot piggyback Field Test probes"
            }
        }
    }

    /**
     * Returns true at once when nothing was accepted. Otherwise the budget is the limiter's
     * remaining quantum for Field Test, or 8,000 ms from startedAt: after 3,500 ms it waits up to
     * 4,500 ms, and it returns false when the budget is spent.
     */
    private suspend fun awaitAcceptedInboundWork(
        expectedWorkIds: Set<String>,
        startedAt: Long,
        readerFailure: CompletableDeferred<Throwable?>,
    ): Boolean {
        if (expectedWorkIds.isEmpty()) return true
        val nowMillis = SystemClock.elapsedRealtime()
        val remainingMillis = if (fieldTestOnly) {
            fieldTestLimiter.remainingMillis(nowMillis)
        } else {
            (8_000L - (nowMillis - startedAt)).coerceAtLeast(0L)
        }
        if (remainingMillis <= 0L) return false
        return withTimeoutOrNull(remainingMillis) {
            // Poll until every accepted work id has been committed, failing fast on reader errors.
            while (true) {
                // Locking the synchronized set itself keeps the reader from adding ids while the
                // ids are checked.
                val complete = synchronized(inboundAcknowledgedWorkIds) {
                    expectedWorkIds.all { inboundAcknowledgedWorkIds.contains(it) }
                }
                if (complete) break
                // A recorded reader failure is thrown out of the timeout block and reaches run as
                // a session failure rather than a false result.
                readerFailure.getCompletedOrNull()?.let { throw it }
                delay(INBOUND_PROGRESS_POLL_MILLIS)
            }
            true
        } == true
    }

    /**
     * Three frames are exchanged. The requester sends an OPEN with nothing accepted, the responder
     * answers accepting all of the requester's offers, and the requester sends a final OPEN
     * accepting all of the responder's offers. Each side returns its own last OPEN paired with the
     * peer's.
     */
    private suspend fun exchangeOpen(): Pair<SimpleV1OpenFrame, SimpleV1OpenFrame> {
        val offered = (
            preparedTransfers.map(SimpleV1PreparedTransfer::manifestEntry) +
                preparedFieldProbes.map(SimpleV1PreparedFieldProbe::manifestEntry)
        )
        if (isRequester) {
            val open = openFrame(offered, accepted = emptyList())
            write(open)
            val peerOpen = readOpen()
            val final = openFrame(offered, accepted = peerOpen.offered)
            write(final)
            return final to peerOpen
        }

        val firstPeerOpen = readOpen()
        val response = openFrame(offered, accepted = firstPeerOpen.offered)
        write(response)
        val finalPeerOpen = readOpen()
        // Both OPENs from the requester must carry the same offer list, or the responder rejects
        // the session with IllegalArgumentException.
        require(finalPeerOpen.offered == firstPeerOpen.offered) {
            "requester changed its OPEN offer during negotiation"
        }
        return response to finalPeerOpen
    }

    /**
     * The roles are always stated from the requester's side, so both peers put the same values in
     * requesterRole and targetRole.
     */
    private fun openFrame(
        offered: List<SimpleV1ManifestEntry>,
        accepted: List<SimpleV1ManifestEntry>,
    ): SimpleV1OpenFrame {
        return SimpleV1OpenFrame(
            session = sessionIdentity,
            senderNodeId = localNodeId,
            actualPeerNodeId = peerNodeId,
            requesterRole = if (isRequester) localRole else peerRole,
            targetRole = if (isRequester) peerRole else localRole,
            offered = offered,
            accepted = accepted,
        )
    }

    /**
     * Runs on the IO dispatcher because the read blocks. A frame of any other type raises
     * IllegalStateException, which run maps to SESSION_FAILURE.
     */
    private suspend fun readOpen(): SimpleV1OpenFrame = withContext(Dispatchers.IO) {
        val frame = SimpleV1WireCodec.readFrame(socket.getInputStream())
        frame as? SimpleV1OpenFrame ?: error("expected_open_frame")
    }

    internal suspend fun write(frame: SimpleV1Frame) {
        // Encoding happens outside the lock; only the stream write and the flush are serialised,
        // and every frame is flushed as soon as it is written.
        val bytes = SimpleV1WireCodec.encode(frame).toByteArray(StandardCharsets.US_ASCII)
        writeMutex.withLock {
            withContext(Dispatchers.IO) {
                socket.getOutputStream().write(bytes)
                socket.getOutputStream().flush()
            }
        }
    }

    /**
     * Keeps the sent frame and its probe next to the waiter, so whoever completes the entry has
     * both at hand.
     */
    internal data class PendingFieldAcknowledgement(
        val data: SimpleV1DataFrame,
        val probe: SimpleV1FieldProbe,
        val completion: CompletableDeferred<SimpleV1FieldProbeCommitProof?>,
    )
}

/**
 * Used as the socket read timeout.
 */
private const val FRAME_READ_TIMEOUT_MILLIS = 750
private const val RETRY_DELAY_MILLIS = 2_000L
private const val FIELD_TEST_CLOSE_WAIT_MILLIS = 250L
/**
 * Together with SESSION_GRACE_MILLIS this gives run its 8,500 ms bound.
 */
private const val CLOSE_WAIT_MILLIS = 8_000L
private const val SESSION_GRACE_MILLIS = 500L
/**
 * The interval at which awaitAcceptedInboundWork rechecks committed inbound work.
 */
private const val INBOUND_PROGRESS_POLL_MILLIS = 10L

/**
 * A timeout from run's withTimeout becomes SESSION_TIMEOUT, and a failed require becomes
 * PROTOCOL_REJECTED; withTimeoutOrNull never throws, so its expiry never appears here.
 */
private fun Throwable.toFailureCode(): String =
    when (this) {
        is SocketTimeoutException -> "SOCKET_TIMEOUT"
        is TimeoutCancellationException -> "SESSION_TIMEOUT"
        is IllegalArgumentException -> "PROTOCOL_REJECTED"
        else -> "SESSION_FAILURE"
    }

/**
 * Does not suspend. It returns null both while the deferred is still pending and when it completed
 * with null.
 */
private fun CompletableDeferred<Throwable?>.getCompletedOrNull(): Throwable? =
    if (isCompleted) getCompleted() else null
