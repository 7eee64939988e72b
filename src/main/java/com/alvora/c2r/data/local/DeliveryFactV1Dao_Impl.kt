/*
 * Backs DeliveryFactV1Dao with SQL statements on the delivery_facts table, and every method runs
 * its work inside Room's performSuspending. Writes (insert, deleteForRecords) ask for a writable
 * connection inside a transaction; reads ask for a read-only one with no transaction. Each query
 * prepares its statement inside the connection block, binds arguments by 1-based position, steps
 * through rows and closes the statement in a finally block. get and forRecord map the ten columns
 * to DeliveryFactEntity in the same way, so a column change must be copied to both and to the
 * insert binding.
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

/**
 * The constructor's database is kept for every performSuspending call, and the insert adapter is
 * built once in init and reused by every insert.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType")
public class DeliveryFactV1Dao_Impl(
  __db: RoomDatabase,
) : DeliveryFactV1Dao {
  private val __db: RoomDatabase

  /**
   * The adapter owns the INSERT text and the binding order; insertAndReturnId prepares, binds and
   * steps it on the connection it is given.
   */
  private val __insertAdapterOfDeliveryFactEntity: EntityInsertAdapter<DeliveryFactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeliveryFactEntity = object : EntityInsertAdapter<DeliveryFactEntity>() {
      // OR IGNORE makes a row whose key or unique constraint already exists a silent no-op rather
      // than an error, and Room then reports -1 as the row id.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `delivery_facts` (`receiptId`,`factTypeCode`,`recordId`,`contentHash`,`issuerNodeId`,`intendedRecipientCode`,`intendedRecipientNodeId`,`missionId`,`missionRevision`,`committedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 10 must follow the column list in createQuery exactly; a swapped index
      // stores a value in the wrong column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: DeliveryFactEntity) {
        statement.bindText(1, entity.receiptId)
        statement.bindText(2, entity.factTypeCode)
        statement.bindText(3, entity.recordId)
        statement.bindText(4, entity.contentHash)
        statement.bindText(5, entity.issuerNodeId)
        statement.bindText(6, entity.intendedRecipientCode)
        // The three nullable fields are bound as SQL NULL when absent; get and forRecord read them
        // back as null through isNull.
        val _tmpIntendedRecipientNodeId: String? = entity.intendedRecipientNodeId
        if (_tmpIntendedRecipientNodeId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpIntendedRecipientNodeId)
        }
        val _tmpMissionId: String? = entity.missionId
        if (_tmpMissionId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMissionId)
        }
        val _tmpMissionRevision: Int? = entity.missionRevision
        if (_tmpMissionRevision == null) {
          statement.bindNull(9)
        } else {
          // SQLite stores integers as 64-bit values, so the Int revision is widened here and
          // narrowed with toInt on read.
          statement.bindLong(9, _tmpMissionRevision.toLong())
        }
        statement.bindLong(10, entity.committedAtEpochMillis)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the new row id, or -1 when OR IGNORE skipped a
   * duplicate; callers can use that value to tell a fresh insert from a repeat.
   */
  public override suspend fun insert(fact: DeliveryFactEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    return@performSuspending __insertAdapterOfDeliveryFactEntity.insertAndReturnId(_connection,
        fact)
  }

  /**
   * Looks up one fact by receiptId and returns null when no row matches.
   */
  public override suspend fun `get`(receiptId: String): DeliveryFactEntity? {
    val _sql: String = "SELECT * FROM delivery_facts WHERE receiptId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, receiptId)
        // With SELECT *, column positions are resolved by name, so column order in the table does
        // not matter; a missing column throws instead of reading the wrong data.
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfFactTypeCode: Int = getColumnIndexOrThrow(_stmt, "factTypeCode")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfIssuerNodeId: Int = getColumnIndexOrThrow(_stmt, "issuerNodeId")
        val _columnIndexOfIntendedRecipientCode: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientCode")
        val _columnIndexOfIntendedRecipientNodeId: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientNodeId")
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfMissionRevision: Int = getColumnIndexOrThrow(_stmt, "missionRevision")
        val _columnIndexOfCommittedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "committedAtEpochMillis")
        val _result: DeliveryFactEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: String
          _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          val _tmpFactTypeCode: String
          _tmpFactTypeCode = _stmt.getText(_columnIndexOfFactTypeCode)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpIssuerNodeId: String
          _tmpIssuerNodeId = _stmt.getText(_columnIndexOfIssuerNodeId)
          val _tmpIntendedRecipientCode: String
          _tmpIntendedRecipientCode = _stmt.getText(_columnIndexOfIntendedRecipientCode)
          val _tmpIntendedRecipientNodeId: String?
          if (_stmt.isNull(_columnIndexOfIntendedRecipientNodeId)) {
            _tmpIntendedRecipientNodeId = null
          } else {
            _tmpIntendedRecipientNodeId = _stmt.getText(_columnIndexOfIntendedRecipientNodeId)
          }
          val _tmpMissionId: String?
          if (_stmt.isNull(_columnIndexOfMissionId)) {
            _tmpMissionId = null
          } else {
            _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          }
          val _tmpMissionRevision: Int?
          if (_stmt.isNull(_columnIndexOfMissionRevision)) {
            _tmpMissionRevision = null
          } else {
            // toInt keeps only the low 32 bits, so a stored value outside the Int range comes back
            // altered.
            _tmpMissionRevision = _stmt.getLong(_columnIndexOfMissionRevision).toInt()
          }
          val _tmpCommittedAtEpochMillis: Long
          _tmpCommittedAtEpochMillis = _stmt.getLong(_columnIndexOfCommittedAtEpochMillis)
          _result =
              DeliveryFactEntity(_tmpReceiptId,_tmpFactTypeCode,_tmpRecordId,_tmpContentHash,_tmpIssuerNodeId,_tmpIntendedRecipientCode,_tmpIntendedRecipientNodeId,_tmpMissionId,_tmpMissionRevision,_tmpCommittedAtEpochMillis)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit facts for one record, oldest committedAtEpochMillis first.
   */
  public override suspend fun forRecord(recordId: String, limit: Int): List<DeliveryFactEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM delivery_facts
        |        WHERE recordId = ?
        |        ORDER BY committedAtEpochMillis ASC, receiptId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no upper bound, and LIMIT 0 yields an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfFactTypeCode: Int = getColumnIndexOrThrow(_stmt, "factTypeCode")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfIssuerNodeId: Int = getColumnIndexOrThrow(_stmt, "issuerNodeId")
        val _columnIndexOfIntendedRecipientCode: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientCode")
        val _columnIndexOfIntendedRecipientNodeId: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientNodeId")
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfMissionRevision: Int = getColumnIndexOrThrow(_stmt, "missionRevision")
        val _columnIndexOfCommittedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "committedAtEpochMillis")
        val _result: MutableList<DeliveryFactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeliveryFactEntity
          val _tmpReceiptId: String
          _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          val _tmpFactTypeCode: String
          _tmpFactTypeCode = _stmt.getText(_columnIndexOfFactTypeCode)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpIssuerNodeId: String
          _tmpIssuerNodeId = _stmt.getText(_columnIndexOfIssuerNodeId)
          val _tmpIntendedRecipientCode: String
          _tmpIntendedRecipientCode = _stmt.getText(_columnIndexOfIntendedRecipientCode)
          val _tmpIntendedRecipientNodeId: String?
          if (_stmt.isNull(_columnIndexOfIntendedRecipientNodeId)) {
            _tmpIntendedRecipientNodeId = null
          } else {
            _tmpIntendedRecipientNodeId = _stmt.getText(_columnIndexOfIntendedRecipientNodeId)
          }
          val _tmpMissionId: String?
          if (_stmt.isNull(_columnIndexOfMissionId)) {
            _tmpMissionId = null
          } else {
            _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          }
          val _tmpMissionRevision: Int?
          if (_stmt.isNull(_columnIndexOfMissionRevision)) {
            _tmpMissionRevision = null
          } else {
            _tmpMissionRevision = _stmt.getLong(_columnIndexOfMissionRevision).toInt()
          }
          val _tmpCommittedAtEpochMillis: Long
          _tmpCommittedAtEpochMillis = _stmt.getLong(_columnIndexOfCommittedAtEpochMillis)
          _item =
              DeliveryFactEntity(_tmpReceiptId,_tmpFactTypeCode,_tmpRecordId,_tmpContentHash,_tmpIssuerNodeId,_tmpIntendedRecipientCode,_tmpIntendedRecipientNodeId,_tmpMissionId,_tmpMissionRevision,_tmpCommittedAtEpochMillis)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all facts in the table; the 0L branch only covers a statement that produces no row,
   * which COUNT(*) does not do.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM delivery_facts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through receipt ids in ascending order with a keyset cursor: the caller passes the last
   * id of the previous page. With ids r1 to r5, afterReceiptId r2 and limit 2, the page is r3 and
   * r4, then r4 gives r5, then r5 gives an empty list.
   */
  public override suspend fun migrationCheckPage(afterReceiptId: String, limit: Int):
      List<MigrationFactCheckRow> {
    val _sql: String = """
        |
        |        SELECT receiptId
        |        FROM delivery_facts
        |        WHERE receiptId > ?
        |        ORDER BY receiptId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, afterReceiptId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // The query selects only receiptId, so index 0 is used directly and no lookup by name is
        // needed.
        val _columnIndexOfReceiptId: Int = 0
        val _result: MutableList<MigrationFactCheckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MigrationFactCheckRow
          val _tmpReceiptId: String
          _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          _item = MigrationFactCheckRow(_tmpReceiptId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the facts of all listed records and returns how many rows were removed, counting rows
   * and not distinct record ids.
   */
  public override suspend fun deleteForRecords(recordIds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM delivery_facts WHERE recordId IN (")
    val _inputSize: Int = recordIds.size
    // The placeholder count follows the list size, so two ids give IN (?,?). An empty list gives
    // IN (), which SQLite accepts and which matches nothing. Preparing fails if the count passes
    // SQLite's host-parameter limit.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in list order starting at 1; duplicate ids are bound twice and
        // match the same rows.
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // getTotalChangedRows reports the row count of the DELETE that was just stepped, on the
        // same connection and inside the same transaction.
        return@performSuspending getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to a plain text or integer type, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
