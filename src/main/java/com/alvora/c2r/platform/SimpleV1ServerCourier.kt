/*
 * Runs one round of mailbox exchange with a server per tick, on behalf of the local node. First it
 * gets or renews a gateway lease. Then it uploads the records and receipt facts the coordinator
 * prepares, and pulls one page of inbound records, which it commits and sends receipts for. A
 * mutex makes each tick run alone, and the lease and pull cursor carry over from one tick to the
 * next. stop() can run at any time; it bumps a counter so that a hello already in flight throws
 * its lease away. Work that fails at any step goes back to the coordinator through scheduleRetry
 * rather than being dropped.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.routing.AuthenticatedGatewaySession
import com.alvora.c2r.core.routing.GatewayAuthorityKeyId
import com.alvora.c2r.core.routing.GatewayEpoch
import com.alvora.c2r.core.routing.GatewayLeaseId
import com.alvora.c2r.core.routing.GatewayRuntimeEvidence
import com.alvora.c2r.core.routing.GatewaySessionId
import com.alvora.c2r.core.routing.VerifiedGatewayLease
import com.alvora.c2r.data.local.OutboundAcknowledgementResult
import com.alvora.c2r.platform.simplev1.SimpleV1ExitRouteController
import com.alvora.c2r.platform.simplev1.SimpleV1GatewayLease
import com.alvora.c2r.platform.simplev1.SimpleV1MailboxMissionPayload
import com.alvora.c2r.platform.simplev1.SimpleV1MailboxReceiptItem
import com.alvora.c2r.platform.simplev1.SimpleV1MailboxUploadItem
import com.alvora.c2r.platform.simplev1.SimpleV1MissionHelpLocation
import com.alvora.c2r.platform.simplev1.SimpleV1MissionLifecycle
import com.alvora.c2r.platform.simplev1.SimpleV1ServerMailboxClient
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The client does the network calls and the coordinator owns local work state and commits.
 * exitRoutes is told whenever a lease is gained or cleared, and nowEpochMillis can be swapped out
 * so tests can supply a clock.
 */
internal class SimpleV1ServerCourier(
    private val client: SimpleV1ServerMailboxClient,
    private val coordinator: SimpleV1PlatformCoordinator,
    private val exitRoutes: SimpleV1ExitRouteController,
    private val localNodeId: NodeId,
    private val nowEpochMillis: () -> Long = SimpleV1ServerCourierClock,
) {
    private val mutex = Mutex()
    /**
     * A null lease means the next tick must send hello. The lease is set only by ensureLease and
     * cleared by stop or expireGatewayIfNeeded.
     */
    private var lease: SimpleV1GatewayLease? = null
    /**
     * A null cursor makes the next pull start from the beginning of the mailbox.
     */
    private var pullCursor: String? = null
    /**
     * This fixed value is sent as the generation in every hello.
     */
    private val leaseGeneration = 1L
    /**
     * ensureLease reads the counter before and after hello to tell whether stop ran in between.
     */
    private val stopCount = AtomicLong()

    /**
     * The mutex is held for the whole round, network calls included, so a second tick waits until
     * this one has finished.
     */
    public suspend fun tick(): SimpleV1ServerCourierResult = mutex.withLock {
        val now = validNow()
        // A CancellationException is rethrown so that coroutine cancellation still propagates. Any
        // other lease error ends the tick early. gatewayActive then tells whether the old lease is
        // still valid at now, in which case it is kept.
        val activeLease = runCatching { ensureLease(now) }.getOrElse { error ->
            if (error is CancellationException) throw error
            expireGatewayIfNeeded(now)
            return@withLock SimpleV1ServerCourierResult(
                gatewayActive = currentLeaseIsUsable(now),
                failureCode = error.toBoundedFailureCode(),
            )
        }
        var uploadedRecords = 0
        var uploadedReceipts = 0
        var pulledRecords = 0
        var candidateRevision = false
        val inbound = mutableListOf<SimpleV1Record>()
        // Routes are reconciled before work is prepared and again after the pull, so that commits
        // made in this tick are taken into account.
        coordinator.reconcilePendingRoutes()
        // The limit of 24 covers records and receipt facts together.
        val outbound = coordinator.prepareServerWork(limit = MAX_SERVER_ITEMS_PER_CALL)
        val records = outbound.filterIsInstance<SimpleV1PreparedServerWork.Record>()
        val facts = outbound.filterIsInstance<SimpleV1PreparedServerWork.Fact>()
        if (records.isNotEmpty()) {
            // An item whose mission payload cannot be built is retried in 5 seconds and never
            // marked as written. Only items that really go into the upload call recordSocketWrite.
            val pairs = records.mapNotNull { prepared ->
                val item = prepared.toUploadItem() ?: run {
                    coordinator.scheduleRetry(prepared.work.workId, "MISSION_PROJECTION_MISSING", SERVER_RETRY_MILLIS)
                    return@mapNotNull null
                }
                coordinator.recordSocketWrite(prepared.work.workId)
                prepared to item
            }
            if (pairs.isNotEmpty()) {
                // If the upload throws, there is no per-item answer, so every item in the batch is
                // rescheduled.
                val result = runCatching { client.upload(activeLease, pairs.map { it.second }) }.getOrNull()
                if (result == null) {
                    pairs.forEach { (prepared) -> coordinator.scheduleRetry(prepared.work.workId, "SERVER_UPLOAD_RETRY", SERVER_RETRY_MILLIS) }
                } else {
                    pairs.forEach { (prepared, item) ->
                        val fact = result.serverAcceptedFacts[item.itemId]
                        // Only items the server echoed back with its own receipt count as uploaded.
                        val exact = item.itemId in result.acceptedItemIds && fact != null
                        // exact guarantees that fact is non-null here. A record counts as uploaded
                        // only if the coordinator's commit returns Acknowledged; any other answer
                        // leads to a retry.
                        val ack = if (exact) coordinator.commitServerAcceptedRecord(prepared.work.workId, fact!!.fact) else null
                        if (ack is OutboundAcknowledgementResult.Acknowledged) uploadedRecords++
                        else coordinator.scheduleRetry(prepared.work.workId, "SERVER_ITEM_NOT_EXACTLY_ACKED", SERVER_RETRY_MILLIS)
                    }
                }
            }
        }
        if (facts.isNotEmpty()) {
            // Every fact is marked as written before the single receipt call is made, whatever its
            // outcome.
            facts.forEach { coordinator.recordSocketWrite(it.work.workId) }
            // Each receipt item is keyed by the record id its fact refers to.
            val submitted = facts.map { SimpleV1MailboxReceiptItem(it.fact.recordId.value, it.fact) }
            val result = runCatching { client.submitReceipts(activeLease, submitted) }.getOrNull()
            if (result == null) {
                facts.forEach { coordinator.scheduleRetry(it.work.workId, "SERVER_RECEIPT_RETRY", SERVER_RETRY_MILLIS) }
            } else facts.forEach { prepared ->
                val ack = if (prepared.fact.receiptId.value in result.acceptedReceiptIds) {
                    coordinator.acknowledgeServerFact(prepared.work.workId, prepared.fact)
                } else null
                if (ack is OutboundAcknowledgementResult.Acknowledged) uploadedReceipts++
                else coordinator.scheduleRetry(prepared.work.workId, "SERVER_RECEIPT_NOT_EXACTLY_ACKED", SERVER_RETRY_MILLIS)
            }
        }
        val pull = runCatching { client.pull(activeLease, null, pullCursor, MAX_SERVER_ITEMS_PER_CALL) }.getOrNull()
        // A failed pull resets the cursor, and so does an empty page further down, so the next
        // tick reads from the start again.
        if (pull == null) pullCursor = null else {
            var corrupt = false
            val committed = mutableListOf<SimpleV1ServerInboundCommit>()
            pull.items.forEach { item ->
                if (item.itemId != item.record.recordId.value) { corrupt = true; return@forEach }
                // A null commit result also marks the page corrupt, which keeps the cursor from
                // advancing.
                val result = coordinator.commitServerPulledRecord(item.record, item.missionRevision)
                if (result == null) corrupt = true else {
                    committed += result
                    pulledRecords++
                    if (!result.wasReplay && result.record.finalDestination == OperationalEndpoint.Node(localNodeId)) {
                        inbound += result.record
                    }
                    // A committed mission revision means the caller should refresh its mission
                    // view.
                    if (result.missionRevision != null) candidateRevision = true
                }
            }
            // All commits are receipted in one batch, and every receipt id must be accepted. When
            // there is nothing to receipt, the check passes.
            val receiptOk = committed.isEmpty() || run {
                val results = runCatching {
                    client.submitReceipts(activeLease, committed.map { SimpleV1MailboxReceiptItem(it.record.recordId.value, it.acknowledgementFact) })
                }.getOrNull()
                results != null && committed.all { it.acknowledgementFact.receiptId.value in results.acceptedReceiptIds }
            }
            // Advance the cursor only when the whole page was clean and fully receipted; otherwise re-read from the start.
            pullCursor = if (corrupt || !receiptOk || pull.items.isEmpty()) null else pull.nextCursor
        }
        coordinator.reconcilePendingRoutes()
        // gatewayActive is true here even if the upload or pull failed, because those failures
        // show up only as retries or a reset cursor.
        return SimpleV1ServerCourierResult(
            gatewayActive = true,
            uploadedRecordCount = uploadedRecords,
            uploadedFactCount = uploadedReceipts,
            pulledRecordCount = pulledRecords,
            newlyCommittedInboundRecords = inbound,
            missionProjectionChanged = candidateRevision,
        )
    }

    /**
     * stop does not take the mutex. It clears the state directly, and the counter bump makes a
     * hello that is in flight throw away its result.
     */
    public fun stop() {
        stopCount.incrementAndGet()
        lease = null
        pullCursor = null
        exitRoutes.clearGatewayLease(validNow())
    }

    /**
     * A stored lease is reused while it passes the 10-second renewal check. Otherwise hello asks
     * for a lease of 45000 ms.
     */
    private suspend fun ensureLease(now: EpochMillis): SimpleV1GatewayLease {
        lease?.takeIf { it.isValidAt(now, LEASE_RENEW_BEFORE_MILLIS) }?.let { return it }
        val stopsBefore = stopCount.get()
        val accepted = client.hello(leaseGeneration, REQUESTED_LEASE_MILLIS, now.value)
        // The observed time is the earlier of the local clock and the server clock. For example,
        // with a local time of 1000 and a server time of 1500 it is 1000.
        val observed = EpochMillis(minOf(now.value, accepted.serverTime.value))
        val session = AuthenticatedGatewaySession.fromValidatedServerHello(
            localNodeId = localNodeId,
            sessionId = GatewaySessionId(accepted.leaseId),
            observedAt = observed,
            expiresAt = accepted.expiresAt,
        )
        // The server's lease id fills the session id, the lease id and the content hash alike. The
        // authority key is the fixed hello label, and the epoch is the generation the server
        // returned.
        val verifiedLease = VerifiedGatewayLease.fromValidatedServerHello(
            gatewayNodeId = localNodeId,
            leaseId = GatewayLeaseId(accepted.leaseId),
            leaseHash = ContentHash(accepted.leaseId),
            authorityKeyId = GatewayAuthorityKeyId(SERVER_HELLO_AUTHORITY),
            gatewayEpoch = GatewayEpoch(accepted.generation),
            issuedAt = accepted.serverTime,
            expiresAt = accepted.expiresAt,
        )
        exitRoutes.updateGatewayLease(
            GatewayRuntimeEvidence(
                internetValidated = true,
                authenticatedSession = session,
            ),
            verifiedLease,
            now,
        )
        lease = accepted
        // A stop during the hello drops the lease again; tick's failure path clears the rest.
        if (stopCount.get() != stopsBefore) {
            lease = null
            error("SERVER_COURIER_STOPPED")
        }
        return accepted
    }

    /**
     * The lease is cleared only when it is not valid at now, so a lease that failed renewal but
     * has not yet expired stays in use.
     */
    private fun expireGatewayIfNeeded(now: EpochMillis) {
        if (!currentLeaseIsUsable(now)) {
            lease = null
            pullCursor = null
            exitRoutes.clearGatewayLease(now)
        }
    }

    /**
     * Unlike ensureLease, this check passes no renewal margin.
     */
    private fun currentLeaseIsUsable(now: EpochMillis): Boolean = lease?.isValidAt(now) == true

    // Upper bound is 2^53 - 1, the largest integer a double represents exactly.
    private fun validNow(): EpochMillis = EpochMillis(
        nowEpochMillis().coerceIn(1L, MAX_SAFE_EPOCH_MILLIS),
    )
}

/**
 * Records that are not missions upload with a null mission. A MISSION or MISSION_EVENT without a
 * revision returns null, which makes tick retry the item.
 */
private fun SimpleV1PreparedServerWork.Record.toUploadItem(): SimpleV1MailboxUploadItem? {
    val mailboxMission = when (record.recordType) {
        RecordType.MISSION, RecordType.MISSION_EVENT -> {
            val revision = missionRevision ?: return null
            revision.toMailboxPayload() ?: return null
        }
        
        else -> null
    }
    return SimpleV1MailboxUploadItem(
        itemId = record.recordId.value,
        record = record,
        mission = mailboxMission
    )
}

/**
 * issuedAt comes from the revision's updatedAt. The help location is copied field by field, and
 * only when one is known.
 */
private fun MissionRevision.toMailboxPayload(): SimpleV1MailboxMissionPayload? {
    return SimpleV1MailboxMissionPayload(
        missionId = missionId,
        revision = revision,
        helpNodeId = helpNodeId,
        rescueNodeId = rescueNodeId,
        lifecycle = lifecycleStatus.toMailboxLifecycle(),
        issuedAt = updatedAt,
        helpLocation = lastKnownHelpLocation?.let {
            SimpleV1MissionHelpLocation(it.latitude, it.longitude, it.accuracyMeters, it.observedAt)
        },
    )
}

/**
 * Used as an expression, this when must cover every status, so adding a status without mapping it
 * stops the build.
 */
private fun MissionLifecycleStatus.toMailboxLifecycle(): SimpleV1MissionLifecycle =
    when (this) {
        MissionLifecycleStatus.ASSIGNED -> SimpleV1MissionLifecycle.ASSIGNED
        MissionLifecycleStatus.ACCEPTED -> SimpleV1MissionLifecycle.ACCEPTED
        MissionLifecycleStatus.DECLINED -> SimpleV1MissionLifecycle.DECLINED
        MissionLifecycleStatus.EN_ROUTE -> SimpleV1MissionLifecycle.EN_ROUTE
        MissionLifecycleStatus.ARRIVED_AREA -> SimpleV1MissionLifecycle.ARRIVED_AREA
        MissionLifecycleStatus.CONTACT_CONFIRMED -> SimpleV1MissionLifecycle.CONTACT_CONFIRMED
        MissionLifecycleStatus.COMPLETED -> SimpleV1MissionLifecycle.COMPLETED
        MissionLifecycleStatus.CANCELLED -> SimpleV1MissionLifecycle.CANCELLED
        MissionLifecycleStatus.EXPIRED -> SimpleV1MissionLifecycle.EXPIRED
    }

/**
 * The code becomes the message, or the class simple name when there is no message, with every
 * character outside the allowed set replaced by an underscore and the result cut to 96 characters.
 * For example, "Timeout after 5s" becomes "Timeout_after_5s". An empty message falls back to the
 * default code.
 */
private fun Throwable.toBoundedFailureCode(): String =
    (message ?: javaClass.simpleName)
        .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
        .take(MAX_FAILURE_CODE_LENGTH)
        .ifBlank { "SERVER_COURIER_FAILED" }

/**
 * This is the margin ensureLease passes to isValidAt when it decides whether to reuse the stored
 * lease.
 */
private const val LEASE_RENEW_BEFORE_MILLIS = 10_000L
private const val MAX_FAILURE_CODE_LENGTH = 96
private const val MAX_SAFE_EPOCH_MILLIS = 9_007_199_254_740_991L
/**
 * The same cap applies to preparing outbound work and to the page size of each pull.
 */
private const val MAX_SERVER_ITEMS_PER_CALL = 24
/**
 * This is the lease length requested in each hello; the expiry the server returns is what the code
 * then uses.
 */
private const val REQUESTED_LEASE_MILLIS = 45_000L
private const val SERVER_HELLO_AUTHORITY = "simple-v1-server-hello"
/**
 * Every retry this courier schedules uses this same 5-second delay, whatever the failure reason.
 */
private const val SERVER_RETRY_MILLIS = 5_000L
