/*
 * Runs one GO epoch at a time and decides when the radio group should keep receiving, flush,
 * drain, close or abort. start resets every counter and must come first; every other public call
 * except the constructor throws IllegalStateException before it. The platform then feeds commits,
 * heartbeats, custody acceptances, sync and radio status, and route and mesh observations into
 * shared counters. decide(now) reads those counters in a fixed priority order, returns a snapshot
 * decision and may move the lifecycle forward. A drain or abort leaves through beginGroupRemoval,
 * confirmGroupRemoved and a later decide that reaches GROUP_RELEASED, and only then can start open
 * the next epoch.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.Priority

/**
 * Platform code supplies the monotonic clock, route/mesh observations, sync completion facts and
 * group-removal confirmation. The class owns the irreversible state machine: no new epoch may start
 * before confirmed release, drain cannot be cancelled after a hard limit, and close is denied until
 * custody assignments, active syncs and radio work are complete.
 *
 * Thread safety: all public methods are synchronized on this instance.
 */
public class GoManager(private val policy: GoManagerPolicy) {

    /**
     * Both stay null until the first start, and requireStarted checks both of them.
     */
    private var epoch: GoEpoch? = null
    private var lifecycle: GoGroupLifecycle? = null
    /**
     * The value captured at start; observeMeshGeneration aborts on any other value.
     */
    private var meshGeneration: Long = 0L

    /**
     * startedAt measures dwell, and lastObservedAt enforces non-decreasing time across all timed
     * calls and across epochs.
     */
    private var startedAt: EpochMillis = EpochMillis(0L)
    private var lastObservedAt: EpochMillis = EpochMillis(0L)
    /**
     * Only start and accepted commits move this, so heartbeats never postpone the quiet timeout.
     */
    private var lastRelevantCommitAt: EpochMillis = EpochMillis(0L)

    /**
     * Holds accepted commits only; custody acceptance can never exceed it, because
     * recordCustodyAccepted enforces that.
     */
    private var committedRecordCount: Int = 0
    private var custodyAcceptedRecordCount: Int = 0
    /**
     * Urgent means CRITICAL or HIGH priority; these three counters mirror the committed, accepted
     * and flushed totals for those records.
     */
    private var urgentCommittedRecordCount: Int = 0
    private var urgentAcceptedRecordCount: Int = 0
    private var urgentFlushedRecordCount: Int = 0
    /**
     * A watermark that issueFlush snaps to committedRecordCount; decide compares against it to
     * detect records added since the last flush.
     */
    private var lastFlushedRecordCount: Int = 0
    /**
     * Both counters saturate at Int.MAX_VALUE instead of overflowing.
     */
    private var deferredRecordCount: Int = 0
    private var permanentlyRejectedRecordCount: Int = 0
    private var committedBytes: Long = 0L

    private var activeSyncCount: Int = 0
    private var radioOperationActive: Boolean = false
    private var groupRemovalConfirmed: Boolean = false
    /**
     * Set when a record did not fit in the remaining bytes while ACTIVE. Example: hardBatchBytes
     * 1000, committedBytes 900 and a 200-byte record leave 100 remaining, so the record is
     * deferred and this flag blocks later commits and makes decide drain with HARD_BYTES.
     */
    private var hardBytePreflightTriggered: Boolean = false
    /**
     * Keeps the reason from the first abort taken from ACTIVE or DRAINING; decide reports it.
     */
    private var abortReason: GoDecisionReason? = null
    /**
     * Only QUIET_TIMEOUT leaves a drain that a new commit can cancel.
     */
    private var drainCause: DrainCause = DrainCause.NONE

    /**
     * Begins the next independent epoch. The previous group must have been confirmed released and
     * the clock must not move backwards between epochs.
     */
    @Synchronized
    public fun start(epoch: GoEpoch, meshGeneration: Long, now: EpochMillis) {
        val previous = this.epoch
        if (previous != null) {
            // Only decide sets GROUP_RELEASED, after confirmGroupRemoved, so a group that is still
            // active or draining blocks the next epoch.
            if (lifecycle != GoGroupLifecycle.GROUP_RELEASED) {
                throw IllegalStateException("a new GO epoch requires confirmed release of the previous group")
            }
            // Compared with the last time seen in the previous epoch; the very first start skips
            // this check.
            require(now >= lastObservedAt) { "GO manager time must not move backwards between epochs" }
        }
        require(meshGeneration >= 0) { "mesh generation must not be negative" }
        require(now.value > 0L) { "GO manager start time must be positive" }
        // Every check runs before any assignment, so a rejected start leaves the previous epoch's
        // state untouched.
        require(now < epoch.expiresAt) { "cannot start an expired GO epoch" }

        this.epoch = epoch
        this.meshGeneration = meshGeneration
        startedAt = now
        lastObservedAt = now
        lastRelevantCommitAt = now
        committedRecordCount = 0
        custodyAcceptedRecordCount = 0
        urgentCommittedRecordCount = 0
        urgentAcceptedRecordCount = 0
        urgentFlushedRecordCount = 0
        lastFlushedRecordCount = 0
        deferredRecordCount = 0
        permanentlyRejectedRecordCount = 0
        committedBytes = 0L
        activeSyncCount = 0
        radioOperationActive = false
        groupRemovalConfirmed = false
        hardBytePreflightTriggered = false
        drainCause = DrainCause.NONE
        lifecycle = GoGroupLifecycle.ACTIVE
        abortReason = null
    }

    /** Records a committed record. Rejected and deferred records do not consume GO capacity. */
    @Synchronized
    public fun recordCommitted(priority: Priority, encodedBytes: Int, now: EpochMillis): GoRecordCommitOutcome {
        requireStarted()
        require(encodedBytes in 1..MAX_ENCODED_RECORD_BYTES) {
            "encoded record bytes must be in 1..$MAX_ENCODED_RECORD_BYTES"
        }
        // A backwards timestamp throws here, before any counter changes.
        observeMonotonicTime(now)
        // Expiry is checked first, so at expiry even an oversized record counts as deferred rather
        // than rejected.
        if (now >= requireEpoch().expiresAt) {
            abort(GoDecisionReason.EPOCH_EXPIRED)
            incrementDeferred()
            return GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH
        }

        // A record larger than a whole batch can never fit, so it is rejected in any lifecycle
        // state.
        if (encodedBytes > policy.hardBatchBytes) {
            incrementPermanentlyRejected()
            return GoRecordCommitOutcome.PERMANENTLY_REJECTED_EXCEEDS_BATCH_BYTE_LIMIT
        }

        val state = requireLifecycle()
        // DRAINING blocks commits unless the drain came from a quiet timeout.
        val unavailable = state == GoGroupLifecycle.REMOVAL_REQUESTED ||
            state == GoGroupLifecycle.GROUP_RELEASED ||
            state == GoGroupLifecycle.ABORTED ||
            state == GoGroupLifecycle.DRAINING && !isDrainCancelable()
        val batchLimitAlreadyReached = hardBytePreflightTriggered ||
            committedRecordCount >= policy.hardBatchCount ||
            committedBytes >= policy.hardBatchBytes
        if (unavailable || batchLimitAlreadyReached) {
            incrementDeferred()
            return GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH
        }

        // Positive here because the previous check ensured committedBytes is below hardBatchBytes.
        val remainingBytes = policy.hardBatchBytes - committedBytes
        if (encodedBytes > remainingBytes) {
            incrementDeferred()
            // In a cancelable drain the record is deferred but the drain is not turned into a
            // hard-bytes drain.
            if (state == GoGroupLifecycle.ACTIVE) {
                hardBytePreflightTriggered = true
            }
            return GoRecordCommitOutcome.DEFERRED_TO_NEXT_EPOCH
        }

        // An accepted commit during a quiet-timeout drain reopens the group.
        if (state == GoGroupLifecycle.DRAINING) {
            lifecycle = GoGroupLifecycle.ACTIVE
            drainCause = DrainCause.NONE
        }
        committedRecordCount++
        committedBytes = committedBytes.saturatingAdd(encodedBytes)
        if (priority == Priority.CRITICAL || priority == Priority.HIGH) {
            urgentCommittedRecordCount++
        }
        lastRelevantCommitAt = now
        return GoRecordCommitOutcome.ACCEPTED
    }

    /** Records client heartbeats/discovery traffic that must not count as relevant mail. */
    @Synchronized
    public fun recordHeartbeat(now: EpochMillis) {
        requireStarted()
        observeMonotonicTime(now)
    }

    /** Records custody acceptance of committed records; urgent records are counted separately. */
    @Synchronized
    public fun recordCustodyAccepted(recordCount: Int, urgentRecordCount: Int) {
        requireStarted()
        require(recordCount >= 0 && urgentRecordCount >= 0 && urgentRecordCount <= recordCount) {
            "invalid GO custody acceptance"
        }
        // Acceptance adds up across calls. Example: with 5 committed and 3 already accepted, a
        // recordCount of 3 exceeds the 2 pending and throws.
        val newPending = committedRecordCount - custodyAcceptedRecordCount
        val newUrgent = urgentCommittedRecordCount - urgentAcceptedRecordCount
        require(recordCount <= newPending && urgentRecordCount <= newUrgent) {
            "GO custody acceptance exceeds remaining committed records"
        }
        custodyAcceptedRecordCount += recordCount
        urgentAcceptedRecordCount += urgentRecordCount
    }

    /**
     * Replaces the count instead of adding to it; any non-zero value holds both the drain gates
     * and the removal gates.
     */
    @Synchronized
    public fun setActiveSyncCount(count: Int) {
        requireStarted()
        require(count in 0..MAX_ACTIVE_SYNCS) { "active GO sync count must be in 0..$MAX_ACTIVE_SYNCS" }
        activeSyncCount = count
    }

    /**
     * While true, draining reports RADIO_BUSY and beginGroupRemoval returns false.
     */
    @Synchronized
    public fun setRadioOperationActive(active: Boolean) {
        requireStarted()
        radioOperationActive = active
    }

    /**
     * Any difference from the epoch's route revision aborts, whether the new value is higher or
     * lower; abort does nothing once removal has started.
     */
    @Synchronized
    public fun observeRouteRevision(routeRevision: Long) {
        requireStarted()
        require(routeRevision >= 0) { "route revision must not be negative" }
        if (routeRevision != requireEpoch().routeRevision) {
            abort(GoDecisionReason.ROUTE_REVISION_CHANGED)
        }
    }

    @Synchronized
    public fun observeMeshGeneration(generation: Long) {
        requireStarted()
        require(generation >= 0) { "mesh generation must not be negative" }
        if (generation != meshGeneration) {
            abort(GoDecisionReason.MESH_GENERATION_CHANGED)
        }
    }

    /**
     * Like the transport failure report, this aborts at once from ACTIVE or DRAINING and is
     * ignored after removal has been requested.
     */
    @Synchronized
    public fun reportParticipantLost() {
        requireStarted()
        abort(GoDecisionReason.PARTICIPANT_LOST)
    }

    @Synchronized
    public fun reportTransportFailure() {
        requireStarted()
        abort(GoDecisionReason.TRANSPORT_FAILURE)
    }

    /**
     * The branch order sets precedence: removal and terminal states, then expiry, then draining,
     * urgent flush, hard limits, dwell, target batch and quiet timeout.
     */
    @Synchronized
    public fun decide(now: EpochMillis): GoManagerDecision {
        requireStarted()
        observeMonotonicTime(now)

        // Captured before any expiry abort below, so a group in removal is never aborted here.
        val stateBeforeDecision = requireLifecycle()
        return when {
            stateBeforeDecision == GoGroupLifecycle.ABORTED ->
                decision(GoAction.ABORT, requireNotNull(abortReason), flushRequired = false)
            stateBeforeDecision == GoGroupLifecycle.GROUP_RELEASED ->
                decision(GoAction.CLOSE, GoDecisionReason.GROUP_REMOVED, flushRequired = false)
            // Both branches return CLOSE; the reason tells the caller whether to keep waiting for
            // confirmation.
            stateBeforeDecision == GoGroupLifecycle.REMOVAL_REQUESTED -> {
                if (groupRemovalConfirmed) {
                    lifecycle = GoGroupLifecycle.GROUP_RELEASED
                    decision(GoAction.CLOSE, GoDecisionReason.GROUP_REMOVED, flushRequired = false)
                } else {
                    decision(GoAction.CLOSE, GoDecisionReason.WAITING_FOR_GROUP_REMOVAL, flushRequired = false)
                }
            }
            // The abort only changes state from ACTIVE or DRAINING, and earlier branches have
            // already handled the other states.
            now >= requireEpoch().expiresAt -> {
                abort(GoDecisionReason.EPOCH_EXPIRED)
                decision(GoAction.ABORT, GoDecisionReason.EPOCH_EXPIRED, flushRequired = false)
            }
            // Once draining, decide issues no more flushes; it only reports which close gate is
            // still open.
            requireLifecycle() == GoGroupLifecycle.DRAINING -> decideWhileDraining()
            // Urgent records are flushed before hard limits are checked, so a full batch holding
            // new urgent records flushes first and drains on the next decide.
            urgentCommittedRecordCount > urgentFlushedRecordCount -> {
                issueFlush()
                decision(GoAction.FLUSH, GoDecisionReason.URGENT_PRIORITY, flushRequired = true)
            }
            committedRecordCount >= policy.hardBatchCount ->
                beginDrain(DrainCause.HARD_COUNT, GoDecisionReason.HARD_COUNT)
            committedBytes >= policy.hardBatchBytes ->
                beginDrain(DrainCause.HARD_BYTES, GoDecisionReason.HARD_BYTES)
            hardBytePreflightTriggered -> beginDrain(DrainCause.HARD_BYTES, GoDecisionReason.HARD_BYTES)
            now.value - startedAt.value >= policy.maximumDwell.value -> beginDrain(DrainCause.MAX_DWELL, GoDecisionReason.MAX_DWELL)
            // Counts only records since the last flush. Example: a target of 10 with 25 committed
            // and 20 flushed leaves 5, so there is no flush.
            committedRecordCount - lastFlushedRecordCount >= policy.targetBatchCount -> {
                issueFlush()
                decision(GoAction.FLUSH, GoDecisionReason.TARGET_BATCH, flushRequired = true)
            }
            // The first quiet decide flushes any outstanding records; a later one with nothing new
            // starts a cancelable drain.
            committedRecordCount > 0 && now.value - lastRelevantCommitAt.value >= policy.quietGrace.value -> {
                if (committedRecordCount > lastFlushedRecordCount) {
                    issueFlush()
                    decision(GoAction.FLUSH, GoDecisionReason.QUIET_TIMEOUT, flushRequired = true)
                } else {
                    lifecycle = GoGroupLifecycle.DRAINING
                    drainCause = DrainCause.QUIET_TIMEOUT
                    decision(GoAction.DRAIN, GoDecisionReason.QUIET_TIMEOUT, flushRequired = false)
                }
            }
            else -> decision(GoAction.KEEP, GoDecisionReason.RECEIVING, flushRequired = false)
        }
    }

    /**
     * Marks the radio group as closing. Cooperative drain requires custody acceptance, no active
     * sync and no radio operation. After an abort, removal only requires no active sync and no
     * radio operation.
     */
    @Synchronized
    public fun beginGroupRemoval(now: EpochMillis): Boolean {
        requireStarted()
        observeMonotonicTime(now)
        // After expiry, removal can only follow the forced path, which ignores custody.
        if (now >= requireEpoch().expiresAt) {
            abort(GoDecisionReason.EPOCH_EXPIRED)
        }
        // ACTIVE, REMOVAL_REQUESTED and GROUP_RELEASED all return false without changing state.
        return when (requireLifecycle()) {
            GoGroupLifecycle.DRAINING -> {
                if (!closeGatesSatisfied()) return false
                lifecycle = GoGroupLifecycle.REMOVAL_REQUESTED
                true
            }
            GoGroupLifecycle.ABORTED -> {
                if (!forcedRemovalGatesSatisfied()) return false
                lifecycle = GoGroupLifecycle.REMOVAL_REQUESTED
                true
            }
            else -> false
        }
    }

    /**
     * Records the platform's confirmation that the group was removed; the caller's next [decide]
     * performs the transition to the released state.
     */
    @Synchronized
    public fun confirmGroupRemoved() {
        requireStarted()
        // Throws IllegalStateException unless beginGroupRemoval has succeeded.
        check(requireLifecycle() == GoGroupLifecycle.REMOVAL_REQUESTED) { "GO group removal has not started" }
        groupRemovalConfirmed = true
    }

    @Synchronized
    public fun lifecycle(): GoGroupLifecycle {
        requireStarted()
        return requireLifecycle()
    }

    @Synchronized
    public fun deferredRecordCount(): Int {
        requireStarted()
        return deferredRecordCount
    }

    /**
     * flushRequired is true only when records arrived after the last flush. Any cause other than
     * QUIET_TIMEOUT makes the drain non-cancelable, and the preflight flag is cleared because the
     * drain now holds the batch.
     */
    private fun beginDrain(cause: DrainCause, reason: GoDecisionReason): GoManagerDecision {
        val newRecords = committedRecordCount > lastFlushedRecordCount
        if (newRecords) {
            issueFlush()
        }
        lifecycle = GoGroupLifecycle.DRAINING
        drainCause = cause
        hardBytePreflightTriggered = false
        return decision(GoAction.DRAIN, reason, newRecords)
    }

    /**
     * CLOSE here only reports readiness; beginGroupRemoval checks the same gates again before the
     * lifecycle changes.
     */
    private fun decideWhileDraining(): GoManagerDecision = when {
        custodyAcceptedRecordCount < committedRecordCount ->
            decision(GoAction.DRAIN, GoDecisionReason.CUSTODY_PENDING, flushRequired = false)
        urgentAcceptedRecordCount < urgentCommittedRecordCount ->
            decision(GoAction.DRAIN, GoDecisionReason.URGENT_CUSTODY_PENDING, flushRequired = false)
        activeSyncCount > 0 -> decision(GoAction.DRAIN, GoDecisionReason.ACTIVE_SYNC, flushRequired = false)
        radioOperationActive -> decision(GoAction.DRAIN, GoDecisionReason.RADIO_BUSY, flushRequired = false)
        else -> decision(GoAction.CLOSE, GoDecisionReason.READY_TO_CLOSE, flushRequired = false)
    }

    private fun closeGatesSatisfied(): Boolean =
        custodyAcceptedRecordCount >= committedRecordCount &&
            urgentAcceptedRecordCount >= urgentCommittedRecordCount &&
            activeSyncCount == 0 &&
            !radioOperationActive

    /**
     * Custody is not required, so records that were never accepted are left behind after an abort.
     */
    private fun forcedRemovalGatesSatisfied(): Boolean =
        activeSyncCount == 0 && !radioOperationActive

    private fun isDrainCancelable(): Boolean = drainCause == DrainCause.QUIET_TIMEOUT

    /**
     * Moves both watermarks together, so later checks see no unflushed regular or urgent records.
     */
    private fun issueFlush() {
        lastFlushedRecordCount = committedRecordCount
        urgentFlushedRecordCount = urgentCommittedRecordCount
    }

    /**
     * Keeps the first abort reason, and once removal has been requested it leaves that state alone
     * so removal can finish.
     */
    private fun abort(reason: GoDecisionReason) {
        when (requireLifecycle()) {
            GoGroupLifecycle.REMOVAL_REQUESTED, GoGroupLifecycle.GROUP_RELEASED -> Unit
            GoGroupLifecycle.ACTIVE, GoGroupLifecycle.DRAINING -> {
                lifecycle = GoGroupLifecycle.ABORTED
                abortReason = reason
            }
            GoGroupLifecycle.ABORTED -> Unit
        }
    }

    /**
     * Reads the lifecycle after any transition made by the caller, so the snapshot shows the new
     * state.
     */
    private fun decision(
        action: GoAction,
        reason: GoDecisionReason,
        flushRequired: Boolean,
    ): GoManagerDecision = GoManagerDecision(
        action = action,
        reason = reason,
        lifecycle = requireLifecycle(),
        flushRequired = flushRequired,
        committedRecordCount = committedRecordCount,
        custodyAcceptedRecordCount = custodyAcceptedRecordCount,
        deferredRecordCount = deferredRecordCount,
        permanentlyRejectedRecordCount = permanentlyRejectedRecordCount,
        committedBytes = committedBytes,
    )

    /**
     * Equal timestamps pass; only a strictly earlier time throws IllegalArgumentException.
     */
    private fun observeMonotonicTime(now: EpochMillis) {
        require(now >= lastObservedAt) { "GO manager time must not move backwards" }
        lastObservedAt = now
    }

    private fun incrementDeferred() {
        if (deferredRecordCount < Int.MAX_VALUE) deferredRecordCount++
    }

    private fun incrementPermanentlyRejected() {
        if (permanentlyRejectedRecordCount < Int.MAX_VALUE) permanentlyRejectedRecordCount++
    }

    private fun requireStarted() {
        check(epoch != null && lifecycle != null) { "GO manager has not started" }
    }

    private fun requireEpoch(): GoEpoch = checkNotNull(epoch)

    private fun requireLifecycle(): GoGroupLifecycle = checkNotNull(lifecycle)

    /**
     * Callers pass a positive increment, and the sum stops at Long.MAX_VALUE instead of wrapping
     * to a negative value.
     */
    private fun Long.saturatingAdd(increment: Int): Long =
        if (Long.MAX_VALUE - this < increment) Long.MAX_VALUE else this + increment

    private enum class DrainCause {
        NONE,
        QUIET_TIMEOUT,
        HARD_COUNT,
        HARD_BYTES,
        MAX_DWELL,
    }

    public companion object {
        /**
         * Upper bounds for setActiveSyncCount and for the encodedBytes argument to
         * recordCommitted.
         */
        public const val MAX_ACTIVE_SYNCS: Int = 64
        public const val MAX_ENCODED_RECORD_BYTES: Int = 1_048_576
    }
}
