package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.Clock

/**
 * Quarantine timestamps come from the injected clock, not system time.
 */
class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : SimpleV1OperationalAuthority {

    // Stores the conflicting record under an id derived from the record, both hashes and the reason.
    private suspend fun quarantineRecordConflict(
        recordId: String,
        acceptedHash: String?,
        observedHash: String,
        sourceNodeId: String,
        reasonCode: String,
    ) {
        // Source node and time are left out of the id, so the same conflict reported by different
        // nodes or at different times maps to one quarantine id.
        database.quarantineDao().insert(
            QuarantinedRecordEntity(
                quarantineId = deterministicQuarantineId(
                    recordId = recordId,
                    acceptedHash = acceptedHash,
                    observedHash = observedHash,
                    reasonCode = reasonCode,
                ),
                recordId = recordId,
                acceptedPayloadHash = acceptedHash,
                observedPayloadHash = observedHash,
                reasonCode = reasonCode,
                sourceNodeId = sourceNodeId,
                quarantinedAtMillis = clock.now(),
                contractVersion = "simple_v1",
            ),
        )
    }
}
