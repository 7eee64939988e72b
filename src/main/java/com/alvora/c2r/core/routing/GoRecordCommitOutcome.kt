/*
 * Three per-record commit results: accepted, deferred, or rejected outright.
 */
package com.alvora.c2r.core.routing

enum class GoRecordCommitOutcome {
    ACCEPTED,
    DEFERRED_TO_NEXT_EPOCH,
    PERMANENTLY_REJECTED_EXCEEDS_BATCH_BYTE_LIMIT,
}
