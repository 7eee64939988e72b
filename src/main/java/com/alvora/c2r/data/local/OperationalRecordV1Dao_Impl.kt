/*
 * Implements the operational record DAO over Room's SQLite driver API. Each method prepares one
 * statement on a connection obtained through performSuspending, binds arguments starting at index
 * 1, and steps the statement. It then maps the columns into OperationalRecordEntity, a small row
 * type or a scalar, and closes the statement in a finally block. Reads run read-only without a
 * transaction; insert and deleteByIds take a writable connection inside a transaction. The only
 * state kept between calls is the database handle and the insert adapter built once in init; the
 * adapter's column list must stay aligned with the mapping in get and recent.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OperationalRecordV1Dao_Impl(
  __db: RoomDatabase,
) : OperationalRecordV1Dao {
  /**
   * Source of connections for every query; each method hands it to performSuspending instead of
   * holding a connection of its own.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insert call; it owns both the INSERT text and the mapping from
   * entity fields to parameters.
   */
  private val __insertAdapterOfOperationalRecordEntity:
      EntityInsertAdapter<OperationalRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOperationalRecordEntity = object :
        EntityInsertAdapter<OperationalRecordEntity>() {
      // OR IGNORE turns a constraint conflict, such as a repeated key, into a no-op instead of an
      // error, so an existing row is never overwritten; the caller sees this only through the
      // returned id.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `operational_records` (`recordId`,`contentHash`,`originNodeId`,`finalDestinationCode`,`finalDestinationNodeId`,`recordTypeCode`,`canonicalPayload`,`createdAtEpochMillis`,`expiresAtEpochMillis`,`maxHops`,`originSequence`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers follow the column order in createQuery and are 1-based, so recordId is 1
      // and originSequence is 11. The two nullable fields are bound with bindNull explicitly, so
      // an absent destination node or origin sequence is stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: OperationalRecordEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.contentHash)
        statement.bindText(3, entity.originNodeId)
        statement.bindText(4, entity.finalDestinationCode)
        val _tmpFinalDestinationNodeId: String? = entity.finalDestinationNodeId
        if (_tmpFinalDestinationNodeId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpFinalDestinationNodeId)
        }
        statement.bindText(6, entity.recordTypeCode)
        statement.bindBlob(7, entity.canonicalPayload)
        statement.bindLong(8, entity.createdAtEpochMillis)
        statement.bindLong(9, entity.expiresAtEpochMillis)
        // SQLite integers are 64-bit, so the Int is widened here and narrowed back with toInt when
        // read in get and recent.
        statement.bindLong(10, entity.maxHops.toLong())
        val _tmpOriginSequence: Long? = entity.originSequence
        if (_tmpOriginSequence == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpOriginSequence)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction. insertAndReturnId yields the new row's rowid, or -1 when
   * OR IGNORE skipped the row, so -1 tells the caller that nothing was written.
   */
  public override suspend fun insert(record: OperationalRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOperationalRecordEntity.insertAndReturnId(_connection, record)
  }

  /**
   * Returns the row whose recordId equals the argument, or null when none matches.
   */
  public override suspend fun get(recordId: String): OperationalRecordEntity? {
    val _sql: String = "SELECT * FROM operational_records WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        // Columns are looked up by name because SELECT * fixes no order; getColumnIndexOrThrow
        // throws if the table lacks a column, so a schema that drops one fails here rather than
        // reading the wrong data.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfFinalDestinationCode: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationCode")
        val _columnIndexOfFinalDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationNodeId")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfCanonicalPayload: Int = getColumnIndexOrThrow(_stmt, "canonicalPayload")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _result: OperationalRecordEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpFinalDestinationCode: String
          _tmpFinalDestinationCode = _stmt.getText(_columnIndexOfFinalDestinationCode)
          val _tmpFinalDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfFinalDestinationNodeId)) {
            _tmpFinalDestinationNodeId = null
          } else {
            _tmpFinalDestinationNodeId = _stmt.getText(_columnIndexOfFinalDestinationNodeId)
          }
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpCanonicalPayload: ByteArray
          _tmpCanonicalPayload = _stmt.getBlob(_columnIndexOfCanonicalPayload)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpOriginSequence: Long?
          if (_stmt.isNull(_columnIndexOfOriginSequence)) {
            _tmpOriginSequence = null
          } else {
            _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          }
          _result =
              OperationalRecordEntity(recordId = _tmpRecordId,contentHash = _tmpContentHash,originNodeId =
              _tmpOriginNodeId,finalDestinationCode = _tmpFinalDestinationCode,finalDestinationNodeId
              = _tmpFinalDestinationNodeId,recordTypeCode = _tmpRecordTypeCode,canonicalPayload =
              _tmpCanonicalPayload,createdAtEpochMillis = _tmpCreatedAtEpochMillis,expiresAtEpochMillis =
              _tmpExpiresAtEpochMillis,maxHops = _tmpMaxHops,originSequence = _tmpOriginSequence)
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
   * Reads only the hash of one record. Null covers both a missing row and a NULL stored in the
   * column, so callers cannot tell these two cases apart.
   */
  public override suspend fun contentHash(recordId: String): String? {
    val _sql: String = "SELECT contentHash FROM operational_records WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Newest records come first by createdAtEpochMillis, and recordId breaks ties so that records
   * created in the same millisecond return in a stable order. A limit of 0 yields an empty list,
   * and a negative limit removes the bound in SQLite, so every row is returned.
   */
  public override suspend fun recent(limit: Int): List<OperationalRecordEntity> {
    val _sql: String =
        "\n        SELECT * FROM operational_records\n        ORDER BY createdAtEpochMillis DESC, recordId DESC\n        LIMIT ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfFinalDestinationCode: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationCode")
        val _columnIndexOfFinalDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationNodeId")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfCanonicalPayload: Int = getColumnIndexOrThrow(_stmt, "canonicalPayload")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _result: MutableList<OperationalRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperationalRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpFinalDestinationCode: String
          _tmpFinalDestinationCode = _stmt.getText(_columnIndexOfFinalDestinationCode)
          val _tmpFinalDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfFinalDestinationNodeId)) {
            _tmpFinalDestinationNodeId = null
          } else {
            _tmpFinalDestinationNodeId = _stmt.getText(_columnIndexOfFinalDestinationNodeId)
          }
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpCanonicalPayload: ByteArray
          _tmpCanonicalPayload = _stmt.getBlob(_columnIndexOfCanonicalPayload)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpOriginSequence: Long?
          if (_stmt.isNull(_columnIndexOfOriginSequence)) {
            _tmpOriginSequence = null
          } else {
            _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          }
          _item =
              OperationalRecordEntity(recordId = _tmpRecordId,contentHash = _tmpContentHash,originNodeId =
              _tmpOriginNodeId,finalDestinationCode = _tmpFinalDestinationCode,finalDestinationNodeId
              = _tmpFinalDestinationNodeId,recordTypeCode = _tmpRecordTypeCode,canonicalPayload =
              _tmpCanonicalPayload,createdAtEpochMillis = _tmpCreatedAtEpochMillis,expiresAtEpochMillis =
              _tmpExpiresAtEpochMillis,maxHops = _tmpMaxHops,originSequence = _tmpOriginSequence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the 0L branch is reached only if stepping produces
   * no row.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM operational_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging over recordId in ascending order: pass the last recordId of the previous page to
   * get the next one. Example with ids a, b, c, d and limit 2: after a the page is b, c; after c
   * it is d. A page shorter than limit means the end was reached. Rows whose id sorts behind the
   * cursor, including ones inserted during paging, are not returned again.
   */
  public override suspend fun migrationCheckPage(afterRecordId: String, limit: Int):
      List<MigrationRecordCheckRow> {
    val _sql: String =
        "\n        SELECT recordId, contentHash\n        FROM operational_records\n        WHERE recordId > ?\n        ORDER BY recordId ASC\n        LIMIT ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, afterRecordId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Fixed indices are valid because the select list names recordId and then contentHash
        // explicitly.
        val _columnIndexOfRecordId: Int = 0
        val _columnIndexOfContentHash: Int = 1
        val _result: MutableList<MigrationRecordCheckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MigrationRecordCheckRow
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          _item = MigrationRecordCheckRow(_tmpRecordId,_tmpContentHash)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Expired records that no pending outbound work and no non-terminal mission still refers to.
  public override suspend fun expiredRetentionCandidates(
    beforeEpochMillis: Long,
    pendingStateCode: String,
    recordSubjectTypeCode: String,
    factSubjectTypeCode: String,
    limit: Int,
  ): List<String> {
    // A record counts as expired when expiresAtEpochMillis is at or before the bound. Pending work
    // protects a record in two ways: it names the record directly under recordSubjectTypeCode, or
    // it names, under factSubjectTypeCode, a receiptId taken from delivery_facts rows for this
    // record. A mission_revision_state row with terminal = 0 that points at the record also
    // protects it. Results are ordered by earliest expiry with recordId as tie-breaker, so
    // repeated batches walk the same order.
    val _sql: String =
        "\n        SELECT recordId\n        FROM operational_records AS record\n        WHERE record.expiresAtEpochMillis <= ?\n          AND NOT EXISTS (\n              SELECT 1\n              FROM outbound_work AS work\n              WHERE work.stateCode = ?\n                AND (\n                    (work.subjectTypeCode = ?\n                        AND work.subjectId = record.recordId)\n                    OR\n                    (work.subjectTypeCode = ?\n                        AND work.subjectId IN (\n                            SELECT fact.receiptId\n                            FROM delivery_facts AS fact\n                            WHERE fact.recordId = record.recordId\n                        ))\n                )\n          )\n          AND NOT EXISTS (\n              SELECT 1\n              FROM mission_revision_state AS mission\n              WHERE mission.assignmentRecordId = record.recordId\n                AND mission.terminal = 0\n          )\n        ORDER BY record.expiresAtEpochMillis ASC, record.recordId ASC\n        LIMIT ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind order follows the order of the ? marks in the text: bound, pending state, record
        // subject type, fact subject type, limit. Swapping the two subject codes would test each
        // code against the wrong branch.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, pendingStateCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, recordSubjectTypeCode)
        _argIndex = 4
        _stmt.bindText(_argIndex, factSubjectTypeCode)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list gets one placeholder per id, so the statement text varies with the list size. An
   * empty list gives IN (), which SQLite accepts and which matches nothing, so the result is 0. A
   * list larger than SQLite's host parameter limit fails at prepare. Duplicate ids are bound
   * twice, but each row is deleted only once.
   */
  public override suspend fun deleteByIds(recordIds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM operational_records WHERE recordId IN (")
    val _inputSize: Int = recordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE produces no result rows, so a single step runs it to completion.
        _stmt.step()
        // Reads SQLite's change count on the same connection, still inside the transaction right
        // after the step, so the count reflects the rows this DELETE removed.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every column maps directly to a String, Long, Int or ByteArray, so
   * no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
