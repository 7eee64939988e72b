/*
 * Opens the operational database and builds a repository set whose members all share that one
 * instance. Also defines the insert sentinel, the quarantine reason codes and the quarantine id
 * formats.
 */
package com.alvora.c2r.data.local

import android.content.Context

import com.alvora.c2r.core.model.Clock

/**
 * Compared against DAO insert results to detect an insert that left the table unchanged.
 */
internal const val INSERT_IGNORED: Long = -1L
internal const val RECORD_HASH_CONFLICT = "RECORD_HASH_CONFLICT"
internal const val ORIGIN_SEQUENCE_CONFLICT = "ORIGIN_SEQUENCE_CONFLICT"
internal const val EVIDENCE_HASH_CONFLICT = "EVIDENCE_HASH_CONFLICT"

fun openOperationalRepositories(
    context: Context,
    clock: Clock,
): OperationalRepositorySet {
    val database = openOperationalDatabase(context)
    return OperationalRepositorySet(
        RoomMeshRecordRepository(database, clock),
        RoomDeliveryEvidenceRepository(database),
        RoomSyncStateRepository(database),
        RoomSimpleV1OperationalAuthority(database, clock),
        database,
    )
}

internal fun recordConflictQuarantineId(recordHash: String): String =
    "record-conflict-$recordHash"

/**
 * For hash "abc" this gives "record-sequence-conflict-abc", which differs from
 * "record-conflict-abc", so both kinds of conflict stay distinct for one hash.
 */
internal fun sequenceConflictQuarantineId(recordHash: String): String =
    "record-sequence-conflict-$recordHash"

internal fun evidenceConflictQuarantineId(evidenceHash: String): String =
    "evidence-conflict-$evidenceHash"
