/*
 * Stores and reads sync progress in a RoomDatabase, using two tables: sync_cursors, with one row
 * per peer, origin node and origin incarnation, and sync_peer_state, with one row per peer. Cursor
 * rows are created by an insert that skips conflicting rows. After that they change only through
 * two UPDATE statements whose WHERE clauses let the sequence grow and the timestamp rise; each
 * returns the number of rows it changed. Peer state is written whole by an upsert. Reads run
 * either once through performSuspending or as Flows from createFlow, which run the query again
 * after Room reports a write to the named table. advanceCursor and touchCursor change only rows
 * that already exist, so a cursor must be created with insertCursor before it can move; on a
 * missing row they return 0.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method runs its SQL on the supplied db. The two adapters below are built once per instance
 * and reused for each write. Each query method prepares its own statement and closes it in a
 * finally block, so a failed bind or read does not leave a statement open.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SyncStateDao_Impl(
    private val db: RoomDatabase,
) : SyncStateDao {
    /**
     * INSERT OR IGNORE makes SQLite skip, without raising an error, any row whose insert would
     * break a constraint on sync_cursors. Inserting again over an existing cursor therefore leaves
     * the stored sequence, hash and timestamp as they were.
     */
    private val insertAdapterOfSyncCursorEntity: EntityInsertAdapter<SyncCursorEntity> = object :
        EntityInsertAdapter<SyncCursorEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR IGNORE INTO `sync_cursors` (`peerNodeId`,`originNodeId`,`originIncarnationId`,`contiguousSequence`,`summaryHash`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?)"

            // Bind positions 1 to 6 follow the column order in the INSERT text above. summaryHash
            // is the only nullable value here and is written as SQL NULL when absent.
            protected override fun bind(statement: SQLiteStatement, entity: SyncCursorEntity) {
                statement.bindText(1, entity.peerNodeId)
                statement.bindText(2, entity.originNodeId)
                statement.bindText(3, entity.originIncarnationId)
                statement.bindLong(4, entity.contiguousSequence)
                val _tmpSummaryHash: String? = entity.summaryHash
                if (_tmpSummaryHash == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpSummaryHash)
                }
                statement.bindLong(6, entity.updatedAtEpochMillis)
            }
        }

    /**
     * The upsert first runs the plain INSERT below, which has no conflict clause and so fails on a
     * uniqueness conflict. Room's upsert adapter catches that conflict and runs the UPDATE adapter
     * for the same entity instead. The effect is that every column of an existing peer row is
     * overwritten, not just the ones that changed.
     */
    private val upsertAdapterOfSyncPeerStateEntity: EntityUpsertAdapter<SyncPeerStateEntity> =
        EntityUpsertAdapter<SyncPeerStateEntity>(object : EntityInsertAdapter<SyncPeerStateEntity>() {
            protected override fun createQuery(): String =
                "INSERT INTO `sync_peer_state` (`peerNodeId`,`stateCode`,`consecutiveFailures`,`lastAttemptAtEpochMillis`,`lastSuccessfulSyncAtEpochMillis`,`nextEligibleAtEpochMillis`,`lastFailureCode`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

            // consecutiveFailures is an Int widened to Long for binding. Positions 4 to 7 are the
            // nullable columns and become SQL NULL when the entity field is null.
            protected override fun bind(statement: SQLiteStatement, entity: SyncPeerStateEntity) {
                statement.bindText(1, entity.peerNodeId)
                statement.bindText(2, entity.stateCode)
                statement.bindLong(3, entity.consecutiveFailures.toLong())
                val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
                if (_tmpLastAttemptAtEpochMillis == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmpLastAttemptAtEpochMillis)
                }
                val _tmpLastSuccessfulSyncAtEpochMillis: Long? = entity.lastSuccessfulSyncAtEpochMillis
                if (_tmpLastSuccessfulSyncAtEpochMillis == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpLastSuccessfulSyncAtEpochMillis)
                }
                val _tmpNextEligibleAtEpochMillis: Long? = entity.nextEligibleAtEpochMillis
                if (_tmpNextEligibleAtEpochMillis == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpNextEligibleAtEpochMillis)
                }
                val _tmpLastFailureCode: String? = entity.lastFailureCode
                if (_tmpLastFailureCode == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpLastFailureCode)
                }
                statement.bindLong(8, entity.updatedAtEpochMillis)
            }
        }, object : EntityDeleteOrUpdateAdapter<SyncPeerStateEntity>() {
            // The UPDATE sets all eight columns and finds the row by peerNodeId. An existing row
            // is thereby replaced field by field with the entity's values, including clearing
            // nullable columns that are now null.
            protected override fun createQuery(): String =
                "UPDATE `sync_peer_state` SET `peerNodeId` = ?,`stateCode` = ?,`consecutiveFailures` = ?,`lastAttemptAtEpochMillis` = ?,`lastSuccessfulSyncAtEpochMillis` = ?,`nextEligibleAtEpochMillis` = ?,`lastFailureCode` = ?,`updatedAtEpochMillis` = ? WHERE `peerNodeId` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: SyncPeerStateEntity) {
                statement.bindText(1, entity.peerNodeId)
                statement.bindText(2, entity.stateCode)
                statement.bindLong(3, entity.consecutiveFailures.toLong())
                val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
                if (_tmpLastAttemptAtEpochMillis == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmpLastAttemptAtEpochMillis)
                }
                val _tmpLastSuccessfulSyncAtEpochMillis: Long? = entity.lastSuccessfulSyncAtEpochMillis
                if (_tmpLastSuccessfulSyncAtEpochMillis == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpLastSuccessfulSyncAtEpochMillis)
                }
                val _tmpNextEligibleAtEpochMillis: Long? = entity.nextEligibleAtEpochMillis
                if (_tmpNextEligibleAtEpochMillis == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpNextEligibleAtEpochMillis)
                }
                val _tmpLastFailureCode: String? = entity.lastFailureCode
                if (_tmpLastFailureCode == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpLastFailureCode)
                }
                statement.bindLong(8, entity.updatedAtEpochMillis)
                // Position 9 is the WHERE key. It uses the same peerNodeId as position 1, so the
                // key column is rewritten to its own value.
                statement.bindText(9, entity.peerNodeId)
            }
        })

    /**
     * Runs as a writable transaction. insertAndReturnId gives the new rowid, or -1 when OR IGNORE
     * skipped the row, so callers can tell a fresh cursor from an existing one.
     */
    public override suspend fun insertCursor(cursor: SyncCursorEntity): Long = performSuspending(db, false, true) { _connection ->
        insertAdapterOfSyncCursorEntity.insertAndReturnId(_connection, cursor)
    }

    /**
     * Runs as a writable transaction, so the insert attempt and any fallback UPDATE happen
     * together.
     */
    public override suspend fun upsertPeerState(state: SyncPeerStateEntity): Unit = performSuspending(db, false, true) { _connection ->
        upsertAdapterOfSyncPeerStateEntity.upsert(_connection, state)
    }

    /**
     * Looks up one cursor by exact match on all three key strings. It runs read-only without a
     * transaction and returns null when no row matches. Only the first row is stepped, so if
     * several rows matched, the rest would be ignored.
     */
    public override suspend fun getCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String
    ): SyncCursorEntity? {
        val _sql: String = """
        SELECT * FROM sync_cursors
        WHERE peerNodeId = ?
          AND originNodeId = ?
          AND originIncarnationId = ?
        """
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // _argIndex tracks the 1-based placeholder position. The binds must follow the order
            // of the ? marks in _sql: peer, then origin node, then incarnation.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, peerNodeId)
                _argIndex = 2
                _stmt.bindText(_argIndex, originNodeId)
                _argIndex = 3
                _stmt.bindText(_argIndex, originIncarnationId)
                // Columns are looked up by name, not position, because SELECT * returns them in
                // table order. getColumnIndexOrThrow throws if a column is missing from the result
                // instead of reading the wrong one.
                val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
                val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
                val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
                    "originIncarnationId")
                val _columnIndexOfContiguousSequence: Int = getColumnIndexOrThrow(_stmt,
                    "contiguousSequence")
                val _columnIndexOfSummaryHash: Int = getColumnIndexOrThrow(_stmt, "summaryHash")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "updatedAtEpochMillis")
                // A single step() decides the outcome: true means a matching row is mapped into an
                // entity, and false means the method returns null.
                val _result: SyncCursorEntity?
                if (_stmt.step()) {
                    val _tmpPeerNodeId: String
                    _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
                    val _tmpOriginNodeId: String
                    _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
                    val _tmpOriginIncarnationId: String
                    _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
                    val _tmpContiguousSequence: Long
                    _tmpContiguousSequence = _stmt.getLong(_columnIndexOfContiguousSequence)
                    // summaryHash is checked with isNull first so that a stored NULL reaches the
                    // entity as Kotlin null rather than as text.
                    val _tmpSummaryHash: String?
                    if (_stmt.isNull(_columnIndexOfSummaryHash)) {
                        _tmpSummaryHash = null
                    } else {
                        _tmpSummaryHash = _stmt.getText(_columnIndexOfSummaryHash)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = SyncCursorEntity(_tmpPeerNodeId,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpContiguousSequence,_tmpSummaryHash,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement on both the success and the exception
                // path.
                _stmt.close()
            }
        }
    }

    /**
     * Emits the peer's cursors ordered by origin node and then by incarnation, capped at limit
     * rows. Each later write to sync_cursors, for any peer, makes the query run and emit again.
     * Example: rows (B, i1), (A, i2), (A, i1) come out as (A, i1), (A, i2), (B, i1); with limit 2
     * only the first two are emitted. A limit of 0 yields an empty list, and under SQLite a
     * negative LIMIT means no cap.
     */
    public override fun observePeerCursors(peerNodeId: String, limit: Int): Flow<List<SyncCursorEntity>> {
        val _sql: String = """
        SELECT * FROM sync_cursors
        WHERE peerNodeId = ?
        ORDER BY originNodeId ASC, originIncarnationId ASC
        LIMIT ?
        """
        // false means the query does not run inside a transaction. The array names the table whose
        // invalidation triggers a new emission.
        return createFlow(db, false, arrayOf("sync_cursors")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, peerNodeId)
                _argIndex = 2
                // The Int limit is bound as a Long because SQLite integers are 64-bit.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
                val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
                val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
                    "originIncarnationId")
                val _columnIndexOfContiguousSequence: Int = getColumnIndexOrThrow(_stmt,
                    "contiguousSequence")
                val _columnIndexOfSummaryHash: Int = getColumnIndexOrThrow(_stmt, "summaryHash")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "updatedAtEpochMillis")
                // No matching rows produce an empty list, never null.
                val _result: MutableList<SyncCursorEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncCursorEntity
                    val _tmpPeerNodeId: String
                    _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
                    val _tmpOriginNodeId: String
                    _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
                    val _tmpOriginIncarnationId: String
                    _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
                    val _tmpContiguousSequence: Long
                    _tmpContiguousSequence = _stmt.getLong(_columnIndexOfContiguousSequence)
                    val _tmpSummaryHash: String?
                    if (_stmt.isNull(_columnIndexOfSummaryHash)) {
                        _tmpSummaryHash = null
                    } else {
                        _tmpSummaryHash = _stmt.getText(_columnIndexOfSummaryHash)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item = SyncCursorEntity(_tmpPeerNodeId,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpContiguousSequence,_tmpSummaryHash,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits this peer's state row, or null while none exists. Invalidation works per table, so
     * writes to any peer's row in sync_peer_state also cause a new query and emission.
     */
    public override fun observePeerState(peerNodeId: String): Flow<SyncPeerStateEntity?> {
        val _sql: String = "SELECT * FROM sync_peer_state WHERE peerNodeId = ?"
        return createFlow(db, false, arrayOf("sync_peer_state")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, peerNodeId)
                val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
                val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
                val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
                    "consecutiveFailures")
                val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastAttemptAtEpochMillis")
                val _columnIndexOfLastSuccessfulSyncAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastSuccessfulSyncAtEpochMillis")
                val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "nextEligibleAtEpochMillis")
                val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt,
                    "lastFailureCode")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "updatedAtEpochMillis")
                val _result: SyncPeerStateEntity?
                if (_stmt.step()) {
                    val _tmpPeerNodeId: String
                    _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
                    val _tmpStateCode: String
                    _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
                    val _tmpConsecutiveFailures: Int
                    // consecutiveFailures is read as a Long and narrowed to Int for the entity,
                    // the reverse of the widening in the adapters.
                    _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
                    val _tmpLastAttemptAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
                        _tmpLastAttemptAtEpochMillis = null
                    } else {
                        _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
                    }
                    val _tmpLastSuccessfulSyncAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAtEpochMillis)) {
                        _tmpLastSuccessfulSyncAtEpochMillis = null
                    } else {
                        _tmpLastSuccessfulSyncAtEpochMillis = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAtEpochMillis)
                    }
                    val _tmpNextEligibleAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfNextEligibleAtEpochMillis)) {
                        _tmpNextEligibleAtEpochMillis = null
                    } else {
                        _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
                    }
                    val _tmpLastFailureCode: String?
                    if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
                        _tmpLastFailureCode = null
                    } else {
                        _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
                    }
                    // updatedAtEpochMillis is read without a null check, unlike the four columns
                    // above it. The entity field is a non-null Long.
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = SyncPeerStateEntity(_tmpPeerNodeId,_tmpStateCode,_tmpConsecutiveFailures,_tmpLastAttemptAtEpochMillis,_tmpLastSuccessfulSyncAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpLastFailureCode,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query as observePeerState once, read-only, and returns null when the peer has
     * no row.
     */
    public override suspend fun getPeerState(peerNodeId: String): SyncPeerStateEntity? {
        val _sql: String = "SELECT * FROM sync_peer_state WHERE peerNodeId = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, peerNodeId)
                val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
                val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
                val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
                    "consecutiveFailures")
                val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastAttemptAtEpochMillis")
                val _columnIndexOfLastSuccessfulSyncAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastSuccessfulSyncAtEpochMillis")
                val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "nextEligibleAtEpochMillis")
                val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt,
                    "lastFailureCode")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "updatedAtEpochMillis")
                val _result: SyncPeerStateEntity?
                if (_stmt.step()) {
                    val _tmpPeerNodeId: String
                    _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
                    val _tmpStateCode: String
                    _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
                    val _tmpConsecutiveFailures: Int
                    _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
                    val _tmpLastAttemptAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
                        _tmpLastAttemptAtEpochMillis = null
                    } else {
                        _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
                    }
                    val _tmpLastSuccessfulSyncAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAtEpochMillis)) {
                        _tmpLastSuccessfulSyncAtEpochMillis = null
                    } else {
                        _tmpLastSuccessfulSyncAtEpochMillis = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAtEpochMillis)
                    }
                    val _tmpNextEligibleAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfNextEligibleAtEpochMillis)) {
                        _tmpNextEligibleAtEpochMillis = null
                    } else {
                        _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
                    }
                    val _tmpLastFailureCode: String?
                    if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
                        _tmpLastFailureCode = null
                    } else {
                        _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = SyncPeerStateEntity(_tmpPeerNodeId,_tmpStateCode,_tmpConsecutiveFailures,_tmpLastAttemptAtEpochMillis,_tmpLastSuccessfulSyncAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpLastFailureCode,_tmpUpdatedAtEpochMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Picks peers due for a sync attempt. A row qualifies when nextEligibleAtEpochMillis is NULL
     * or at or before now (inclusive). Qualifying rows are ordered by last success, with
     * never-synced peers counted as 0 so they come first, and ties are broken by peerNodeId.
     * Example: now=1000; A has next=null and last success 500, B has next=1000 and no success, C
     * has next=1500. C is excluded, B sorts before A, and limit 1 returns only B.
     */
    public override suspend fun eligiblePeers(nowEpochMillis: Long, limit: Int): List<SyncPeerStateEntity> {
        val _sql: String = """
        SELECT * FROM sync_peer_state
        WHERE nextEligibleAtEpochMillis IS NULL OR nextEligibleAtEpochMillis <= ?
        ORDER BY COALESCE(lastSuccessfulSyncAtEpochMillis, 0) ASC, peerNodeId ASC
        LIMIT ?
        """
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Bind order matches the placeholders: the time comparison is position 1 and LIMIT
                // is position 2.
                _stmt.bindLong(_argIndex, nowEpochMillis)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
                val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
                val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt,
                    "consecutiveFailures")
                val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastAttemptAtEpochMillis")
                val _columnIndexOfLastSuccessfulSyncAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "lastSuccessfulSyncAtEpochMillis")
                val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "nextEligibleAtEpochMillis")
                val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt,
                    "lastFailureCode")
                val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
                    "updatedAtEpochMillis")
                // An empty list means no peer is currently eligible.
                val _result: MutableList<SyncPeerStateEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncPeerStateEntity
                    val _tmpPeerNodeId: String
                    _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
                    val _tmpStateCode: String
                    _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
                    val _tmpConsecutiveFailures: Int
                    _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
                    val _tmpLastAttemptAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
                        _tmpLastAttemptAtEpochMillis = null
                    } else {
                        _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
                    }
                    val _tmpLastSuccessfulSyncAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAtEpochMillis)) {
                        _tmpLastSuccessfulSyncAtEpochMillis = null
                    } else {
                        _tmpLastSuccessfulSyncAtEpochMillis = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAtEpochMillis)
                    }
                    val _tmpNextEligibleAtEpochMillis: Long?
                    if (_stmt.isNull(_columnIndexOfNextEligibleAtEpochMillis)) {
                        _tmpNextEligibleAtEpochMillis = null
                    } else {
                        _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
                    }
                    val _tmpLastFailureCode: String?
                    if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
                        _tmpLastFailureCode = null
                    } else {
                        _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
                    }
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _item = SyncPeerStateEntity(_tmpPeerNodeId,_tmpStateCode,_tmpConsecutiveFailures,_tmpLastAttemptAtEpochMillis,_tmpLastSuccessfulSyncAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpLastFailureCode,_tmpUpdatedAtEpochMillis)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Moves a cursor forward only. The WHERE clause requires the stored contiguousSequence to be
     * strictly below the new one, so equal or smaller values change nothing. It returns 1 when the
     * row advanced and 0 when the row is missing or already at or beyond that sequence. Example:
     * stored 10; advance to 12 returns 1; advancing to 12 again returns 0; advancing to 9 returns
     * 0. The timestamp is not compared, so it is overwritten with whatever is passed whenever the
     * sequence advances.
     */
    public override suspend fun advanceCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String,
        contiguousSequence: Long,
        summaryHash: String?,
        updatedAtEpochMillis: Long
    ): Int {
        val _sql: String = """
        UPDATE sync_cursors
        SET contiguousSequence = ?,
            summaryHash = ?,
            updatedAtEpochMillis = ?
        WHERE peerNodeId = ?
          AND originNodeId = ?
          AND originIncarnationId = ?
          AND contiguousSequence < ?
        """
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // contiguousSequence is bound twice: at position 1 as the new SET value and at
                // position 7 as the lower bound in the WHERE guard.
                _stmt.bindLong(_argIndex, contiguousSequence)
                _argIndex = 2
                // A null summaryHash writes SQL NULL, which clears any hash stored earlier rather
                // than keeping it.
                if (summaryHash == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, summaryHash)
                }
                _argIndex = 3
                _stmt.bindLong(_argIndex, updatedAtEpochMillis)
                _argIndex = 4
                _stmt.bindText(_argIndex, peerNodeId)
                _argIndex = 5
                _stmt.bindText(_argIndex, originNodeId)
                _argIndex = 6
                _stmt.bindText(_argIndex, originIncarnationId)
                _argIndex = 7
                _stmt.bindLong(_argIndex, contiguousSequence)
                // An UPDATE produces no rows, so one step() runs it. getTotalChangedRows then
                // reads the connection's count of rows changed by that statement, which is why no
                // other statement may run on this connection in between.
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Refreshes only the timestamp of a cursor that is still at exactly the given sequence. It
     * updates only when the stored updatedAtEpochMillis is strictly older, so the time never moves
     * backward. Example: stored sequence 10 at time 2000; touching (10, 2500) returns 1; repeating
     * (10, 2500) returns 0; touching (11, 3000) returns 0 because the sequence differs. The
     * sequence and summaryHash are never changed here.
     */
    public override suspend fun touchCursor(
        peerNodeId: String,
        originNodeId: String,
        originIncarnationId: String,
        contiguousSequence: Long,
        updatedAtEpochMillis: Long
    ): Int {
        val _sql: String = """
        UPDATE sync_cursors
        SET updatedAtEpochMillis = ?
        WHERE peerNodeId = ?
          AND originNodeId = ?
          AND originIncarnationId = ?
          AND contiguousSequence = ?
          AND updatedAtEpochMillis < ?
        """
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // updatedAtEpochMillis is bound twice: at position 1 as the new value and at
                // position 6 as the strict lower bound on the stored value.
                _stmt.bindLong(_argIndex, updatedAtEpochMillis)
                _argIndex = 2
                _stmt.bindText(_argIndex, peerNodeId)
                _argIndex = 3
                _stmt.bindText(_argIndex, originNodeId)
                _argIndex = 4
                _stmt.bindText(_argIndex, originIncarnationId)
                _argIndex = 5
                // The sequence is only an equality filter here. A cursor that has since been
                // advanced elsewhere is left untouched and the call returns 0.
                _stmt.bindLong(_argIndex, contiguousSequence)
                _argIndex = 6
                _stmt.bindLong(_argIndex, updatedAtEpochMillis)
                // As in advanceCursor, the change count must be read right after the single step,
                // on the same connection and inside the same transaction.
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports no type converters. Every column in this class is bound and read directly as text or
     * integer, so the list is always empty.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
