/*
 * Holds one outbound delivery obligation and refuses, in its init block, any combination of fields
 * that disagree with each other. The id is a hash of subject and final destination, so the same
 * subject bound for the same destination always yields the same id. pending builds the starting
 * state with no attempts, no failure code and no acknowledgement, and later states come from
 * copies that pass the same checks.
 */
package com.alvora.c2r.core.model

/**
 * Construction goes through pending, copy or a stored row, and all run the checks below.
 */
public data class OutboundWork internal constructor(
    val workId: OutboundWorkId,
    val subject: OutboundSubject,
    val expectedAcknowledgementReceiptId: ReceiptId,
    val nextHop: OperationalEndpoint,
    val finalDestination: OperationalEndpoint,
    val messageLayer: MessageLayer,
    val urgency: Int,
    val routeRevision: Long,
    val hopCount: Int,
    val firstQueuedAt: EpochMillis,
    val nextEligibleAt: EpochMillis,
    val attemptCount: Int,
    val lastAttemptAt: EpochMillis?,
    val expiresAt: EpochMillis,
    val state: OutboundWorkState,
    val lastFailureCode: String?,
    val acknowledgedReceiptId: ReceiptId? = null,
    val acknowledgedAt: EpochMillis? = null,
) {
    init {
        // Recomputing the id here means a copy that changes subject or finalDestination without a
        // matching workId is rejected.
        require(workId == deterministicWorkId(subject, finalDestination)) {
            "work id must match the canonical outbound obligation identity"
        }
        require(urgency >= 0) { "urgency must not be negative" }
        require(routeRevision >= 0) { "route revision must not be negative" }
        // Both ends are inclusive, so 64 hops pass and 65 fail.
        require(hopCount in 0..64) { "hop count must be in 0..64" }
        require(firstQueuedAt.value > 0) { "first queued time must be positive" }
        // Equality is allowed, which pending's default relies on, while expiry must be strictly
        // later, so a zero-length lifetime fails.
        require(nextEligibleAt >= firstQueuedAt) { "next eligible time must not precede first queued time" }
        require(expiresAt > firstQueuedAt) { "work expiry must follow first queued time" }
        require(attemptCount >= 0) { "attempt count must not be negative" }
        // Comparing two booleans ties the pair both ways: zero attempts need a null time, and two
        // attempts with a null time fail.
        require((attemptCount == 0) == (lastAttemptAt == null)) {
            "last attempt time must be present exactly when attempts exist"
        }
        lastAttemptAt?.let { last ->
            require(last >= firstQueuedAt) { "last attempt cannot precede queue time" }
        }
        lastFailureCode?.let { code -> requireFailureCode(code) }
        when (state) {
            // Only ACKED may carry acknowledgement fields, and these states must leave both null.
            OutboundWorkState.PENDING, OutboundWorkState.EXPIRED, OutboundWorkState.CANCELLED -> {
                require(acknowledgedReceiptId == null && acknowledgedAt == null) {
                    "non-acknowledged work cannot contain acknowledgement metadata"
                }
            }
            OutboundWorkState.ACKED -> {
                // The expected id is non-null, so this check also rejects a missing
                // acknowledgedReceiptId.
                require(acknowledgedReceiptId == expectedAcknowledgementReceiptId) {
                    "ACKED work must retain the exact expected receipt id"
                }
                require(acknowledgedAt != null) { "ACKED work must retain acknowledgement time" }
                // The null check just above lets acknowledgedAt be compared here as a non-null
                // value.
                require(acknowledgedAt >= firstQueuedAt) { "acknowledgement cannot precede queue time" }
            }
        }
    }

    public companion object {
        /**
         * Because nextEligibleAt defaults to firstQueuedAt, new work is eligible at once unless a
         * later time is given.
         */
        public fun pending(
            subject: OutboundSubject,
            expectedAcknowledgementReceiptId: ReceiptId,
            nextHop: OperationalEndpoint,
            finalDestination: OperationalEndpoint,
            messageLayer: MessageLayer,
            urgency: Int,
            routeRevision: Long,
            hopCount: Int,
            firstQueuedAt: EpochMillis,
            nextEligibleAt: EpochMillis = firstQueuedAt,
            expiresAt: EpochMillis,
        ): OutboundWork = OutboundWork(
            workId = deterministicWorkId(subject, finalDestination),
            subject = subject,
            expectedAcknowledgementReceiptId = expectedAcknowledgementReceiptId,
            nextHop = nextHop,
            finalDestination = finalDestination,
            messageLayer = messageLayer,
            urgency = urgency,
            routeRevision = routeRevision,
            hopCount = hopCount,
            firstQueuedAt = firstQueuedAt,
            nextEligibleAt = nextEligibleAt,
            attemptCount = 0,
            lastAttemptAt = null,
            expiresAt = expiresAt,
            state = OutboundWorkState.PENDING,
            lastFailureCode = null,
        )

        /** Work identity is the SHA-256 hex of "subjectType|subjectId|destination". */
        public fun deterministicWorkId(
            subject: OutboundSubject,
            finalDestination: OperationalEndpoint,
        ): OutboundWorkId = OutboundWorkId(
            sha256Hex(
                listOf(subject.type.wireValue, subject.canonicalId, finalDestination.canonicalValue)
                    .joinToString("|"),
            ),
        )
    }
}
