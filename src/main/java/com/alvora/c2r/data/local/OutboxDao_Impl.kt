/*
 * Stores and reads outbox items in the SQLite table `outbox_items` through Room, mapping each row
 * to and from `OutboxItemEntity`. Reads return a single item by id, a prioritized batch of items
 * that are due and not expired, or a live count that is re-queried whenever the table changes. The
 * three update methods are compare-and-set state transitions: each changes a row only if its
 * current `stateCode` is in an expected set, and returns the number of rows changed, so a caller
 * that gets 0 knows the item was missing or had already moved on. Every statement goes through the
 * one `RoomDatabase` passed to the constructor.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "REDUNDANT_PROJECTION")
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  /**
   * Shared by every method; each query or update obtains its connection through this database via
   * performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert, so the INSERT text and the binding logic are defined
   * in one place.
   */
  private val __insertAdapterOfOutboxItemEntity: EntityInsertAdapter<OutboxItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxItemEntity = object : EntityInsertAdapter<OutboxItemEntity>() {
      // OR IGNORE means a row that would violate a uniqueness constraint is skipped and the
      // existing row is kept unchanged, rather than replaced or raising an error.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `outbox_items` (`outboxId`,`recordId`,`targetPeerNodeId`,`purposeCode`,`stateCode`,`priorityRank`,`createdAtEpochMillis`,`nextAttemptAtEpochMillis`,`lastAttemptAtEpochMillis`,`attemptCount`,`expiresAtEpochMillis`,`lastFailureCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 12 must match the column order in createQuery exactly; the
      // nullable fields (target peer, last attempt, expiry, failure code) bind SQL NULL when
      // absent.
      protected override fun bind(statement: SQLiteStatement, entity: OutboxItemEntity) {
        statement.bindText(1, entity.outboxId)
        statement.bindText(2, entity.recordId)
        val _tmpTargetPeerNodeId: String? = entity.targetPeerNodeId
        if (_tmpTargetPeerNodeId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTargetPeerNodeId)
        }
        statement.bindText(4, entity.purposeCode)
        statement.bindText(5, entity.stateCode)
        // Int fields are widened to Long because SQLite integer binding is 64-bit; reading them
        // back narrows with toInt.
        statement.bindLong(6, entity.priorityRank.toLong())
        statement.bindLong(7, entity.createdAtEpochMillis)
        statement.bindLong(8, entity.nextAttemptAtEpochMillis)
        val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
        if (_tmpLastAttemptAtEpochMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastAttemptAtEpochMillis)
        }
        statement.bindLong(10, entity.attemptCount.toLong())
        val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
        if (_tmpExpiresAtEpochMillis == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpExpiresAtEpochMillis)
        }
        val _tmpLastFailureCode: String? = entity.lastFailureCode
        if (_tmpLastFailureCode == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastFailureCode)
        }
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, and insertAndReturnId returns
   * the rowid of the inserted row.
   */
  public override suspend fun insert(item: OutboxItemEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOutboxItemEntity.insertAndReturnId(_connection, item)
  }

  /**
   * Looks up one item by its id and yields null when no row matches; only the first row is read
   * even if several matched.
   */
  public override suspend fun get(outboxId: String): OutboxItemEntity? {
    val _sql: String = "SELECT * FROM outbox_items WHERE outboxId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, outboxId)
        // Indexes are resolved by column name from the SELECT * result, so a renamed or missing
        // column throws instead of silently reading the wrong field.
        val _columnIndexOfOutboxId: Int = getColumnIndexOrThrow(_stmt, "outboxId")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfTargetPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "targetPeerNodeId")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purposeCode")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfPriorityRank: Int = getColumnIndexOrThrow(_stmt, "priorityRank")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextAttemptAtEpochMillis")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _result: OutboxItemEntity?
        if (_stmt.step()) {
          val _tmpOutboxId: String
          _tmpOutboxId = _stmt.getText(_columnIndexOfOutboxId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpTargetPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfTargetPeerNodeId)) {
            _tmpTargetPeerNodeId = null
          } else {
            _tmpTargetPeerNodeId = _stmt.getText(_columnIndexOfTargetPeerNodeId)
          }
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpPriorityRank: Int
          // toInt truncates any stored value outside the Int range rather than failing.
          _tmpPriorityRank = _stmt.getLong(_columnIndexOfPriorityRank).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtEpochMillis)) {
            _tmpExpiresAtEpochMillis = null
          } else {
            _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          _result = OutboxItemEntity(
            outboxId = _tmpOutboxId,
            recordId = _tmpRecordId,
            targetPeerNodeId = _tmpTargetPeerNodeId,
            purposeCode = _tmpPurposeCode,
            stateCode = _tmpStateCode,
            priorityRank = _tmpPriorityRank,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
            lastAttemptAtEpochMillis = _tmpLastAttemptAtEpochMillis,
            attemptCount = _tmpAttemptCount,
            expiresAtEpochMillis = _tmpExpiresAtEpochMillis,
            lastFailureCode = _tmpLastFailureCode,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit items whose state is one of eligibleStateCodes, whose next attempt time is
   * at or before nowEpochMillis, and which have not expired.
   */
  public override suspend fun readyItems(
    eligibleStateCodes: List<String>,
    nowEpochMillis: Long,
    limit: Int,
  ): List<OutboxItemEntity> {
    // The SQL is assembled per call because the IN list needs one placeholder per eligible state
    // code.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE stateCode IN (")
    val _inputSize: Int = eligibleStateCodes.size
    // Writes one comma-separated placeholder per code, so three codes give "?,?,?"; an empty list
    // leaves the IN list empty, which no row can satisfy.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND nextAttemptAtEpochMillis <= ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    // A NULL expiry means the item never expires; the comparison is strict, so an item whose
    // expiry equals now is already excluded.
    _stringBuilder.append("          AND (expiresAtEpochMillis IS NULL OR expiresAtEpochMillis > ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // Lower priorityRank comes first, then the earliest due item; outboxId breaks remaining ties
    // so the same data always yields the same order and the same cut at LIMIT.
    _stringBuilder.append("        ORDER BY priorityRank ASC, nextAttemptAtEpochMillis ASC, outboxId ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The state codes fill positions 1 through _inputSize, in the order they appear in the
        // list.
        for (_item: String in eligibleStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Positions after the list are computed from its size: with 2 codes, the due-time check
        // binds at 3, the expiry check at 4 and the limit at 5.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2 + _inputSize
        // The same now value serves both the due check and the expiry check, so both conditions
        // are judged at one instant.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 3 + _inputSize
        // SQLite treats a negative LIMIT as no limit, so a negative limit returns every matching
        // row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOutboxId: Int = getColumnIndexOrThrow(_stmt, "outboxId")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfTargetPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "targetPeerNodeId")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purposeCode")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfPriorityRank: Int = getColumnIndexOrThrow(_stmt, "priorityRank")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextAttemptAtEpochMillis")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _result: MutableList<OutboxItemEntity> = mutableListOf()
        // Each remaining row is mapped in query order; no matching rows gives an empty list.
        while (_stmt.step()) {
          val _item_1: OutboxItemEntity
          val _tmpOutboxId: String
          _tmpOutboxId = _stmt.getText(_columnIndexOfOutboxId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpTargetPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfTargetPeerNodeId)) {
            _tmpTargetPeerNodeId = null
          } else {
            _tmpTargetPeerNodeId = _stmt.getText(_columnIndexOfTargetPeerNodeId)
          }
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpPriorityRank: Int
          _tmpPriorityRank = _stmt.getLong(_columnIndexOfPriorityRank).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtEpochMillis)) {
            _tmpExpiresAtEpochMillis = null
          } else {
            _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          _item_1 = OutboxItemEntity(
            outboxId = _tmpOutboxId,
            recordId = _tmpRecordId,
            targetPeerNodeId = _tmpTargetPeerNodeId,
            purposeCode = _tmpPurposeCode,
            stateCode = _tmpStateCode,
            priorityRank = _tmpPriorityRank,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
            lastAttemptAtEpochMillis = _tmpLastAttemptAtEpochMillis,
            attemptCount = _tmpAttemptCount,
            expiresAtEpochMillis = _tmpExpiresAtEpochMillis,
            lastFailureCode = _tmpLastFailureCode,
          )
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of items whose state is in activeStateCodes; createFlow re-runs the query
   * each time Room reports the outbox_items table as changed, so inserts and state updates produce
   * a new count.
   */
  public override fun observeActiveCount(activeStateCodes: List<String>): Flow<Int> {
    // The SQL and the list of codes are fixed when this method is called, not when each value is
    // emitted.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT COUNT(*) FROM outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE stateCode IN (")
    val _inputSize: Int = activeStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("outbox_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in activeStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so the 0 branch only guards an
        // unexpected empty result.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Claims an item for an attempt: it moves to inFlightStateCode only if its current state is one
   * of expectedStateCodes, so two callers racing for the same item cannot both see a change of 1.
   */
  public override suspend fun markInFlight(
    outboxId: String,
    expectedStateCodes: List<String>,
    inFlightStateCode: String,
    attemptedAtEpochMillis: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET stateCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            lastAttemptAtEpochMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    // The attempt counter is incremented inside the UPDATE itself, so it counts from the stored
    // value rather than a copy the caller read earlier; the previous failure code is cleared for
    // the new attempt.
    _stringBuilder.append("            attemptCount = attemptCount + 1,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            lastFailureCode = NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE outboxId = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND stateCode IN (")
    val _inputSize: Int = expectedStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bindings follow the placeholder order in the SQL: new state at 1, attempt time at 2, id
        // at 3, then the expected codes from 4, so two expected codes occupy 4 and 5.
        _stmt.bindText(_argIndex, inFlightStateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, outboxId)
        _argIndex = 4
        for (_item: String in expectedStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no rows; step() runs it once and the result is read from the
        // connection's change count.
        _stmt.step()
        // This is the number of rows changed by the UPDATE just run in this transaction, 0 when
        // the id was not found or its state was not expected.
        return@performSuspending getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an item from exactly one expected state to readyStateCode with a new due time and a
   * failure code; attemptCount and lastAttemptAtEpochMillis are left as they are, and the change
   * count is returned as in markInFlight.
   */
  public override suspend fun reschedule(
    outboxId: String,
    expectedStateCode: String,
    readyStateCode: String,
    nextAttemptAtEpochMillis: Long,
    failureCode: String,
  ): Int {
    // Only a single expected state is compared here, so the SQL needs no placeholder list and is a
    // fixed string; trimMargin strips everything up to each margin bar.
    val _sql: String = """
        |
        |        UPDATE outbox_items
        |        SET stateCode = ?,
        |            nextAttemptAtEpochMillis = ?,
        |            lastFailureCode = ?
        |        WHERE outboxId = ?
        |          AND stateCode = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, readyStateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextAttemptAtEpochMillis)
        _argIndex = 3
        // failureCode is non-null in this method, so it is always bound as text.
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 4
        _stmt.bindText(_argIndex, outboxId)
        _argIndex = 5
        _stmt.bindText(_argIndex, expectedStateCode)
        _stmt.step()
        return@performSuspending getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves an item into terminalStateCode from any of the expected states and records failureCode;
   * the schedule fields and attempt count are not changed.
   */
  public override suspend fun markTerminal(
    outboxId: String,
    expectedStateCodes: List<String>,
    terminalStateCode: String,
    failureCode: String?,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET stateCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            lastFailureCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE outboxId = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND stateCode IN (")
    val _inputSize: Int = expectedStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, terminalStateCode)
        _argIndex = 2
        // A null failureCode binds NULL, which clears any failure code stored earlier.
        if (failureCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, failureCode)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, outboxId)
        // The expected codes start at position 4, after the three fixed parameters, as in
        // markInFlight.
        _argIndex = 4
        for (_item: String in expectedStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        return@performSuspending getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a String, Int or Long field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
