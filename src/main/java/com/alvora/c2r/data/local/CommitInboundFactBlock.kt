/*
 * Commits an inbound fact only when its parent record is stored locally with the same content
 * hash, then inserts the fact or reuses an existing one. A conflicting fact is rejected with a
 * receipt-id reason. A fresh insert or a replay both go on to queue any relay work and build a
 * Committed result, which carries the replay flag and whether the relay row was ignored.
 */
package com.alvora.c2r.data.local

internal suspend fun commitInboundFactBlock(
    request: ReceiverFactCommitRequest,
    authority: RoomSimpleV1OperationalAuthority,
): InboundFactCommitResult {
    val fact = request.fact
    // A null hash means no record with this id is stored, so the fact is rejected before anything
    // is written.
    val parentHash = authority.database.operationalRecordV1Dao().contentHash(fact.recordId.value)
        ?: return InboundFactCommitResult.Rejected(fact, FactCommitRejection.UNKNOWN_RECORD)
    if (parentHash != fact.contentHash.value) {
        return InboundFactCommitResult.Rejected(fact, FactCommitRejection.RECORD_HASH_MISMATCH)
    }
    return when (val outcome = authority.insertOrReuseFact(fact)) {
        is FactInsertOutcome.Conflict -> InboundFactCommitResult.Rejected(fact, FactCommitRejection.RECEIPT_ID_CONFLICT)
        is FactInsertOutcome.Inserted,
        is FactInsertOutcome.Replay -> {
            // An insert result of -1 means the relay work row was not inserted
            val relayIgnored = request.relayWork?.let {
                authority.database.outboundWorkV1Dao().insert(it.toEntity()) == INSERT_IGNORED
            } ?: false
            val storedRelay = request.relayWork?.let {
                // Reading the row back makes the result show the stored work even when the insert
                // was ignored; checkNotNull throws IllegalStateException if no row exists.
                checkNotNull(authority.database.outboundWorkV1Dao().get(it.workId.value)).toDomain()
            }
            InboundFactCommitResult.Committed(
                outcome.fact,
                outcome.fact.confirmation(),
                outcome is FactInsertOutcome.Replay,
                storedRelay,
                relayIgnored,
            )
        }
    }
}
