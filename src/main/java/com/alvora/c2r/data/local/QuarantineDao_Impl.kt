/*
 * Implements QuarantineDao directly on SQLite statements through Room. An insert adapter built
 * once in init binds each entity field to a positional INSERT OR IGNORE statement, and insert runs
 * it inside a write transaction. observeRecent prepares an ordered, limited SELECT inside a Room
 * flow that re-runs whenever quarantined_records changes. It maps each row back into an entity and
 * checks the three nullable columns for null first.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class QuarantineDao_Impl(
  __db: RoomDatabase,
) : QuarantineDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfQuarantinedRecordEntity: EntityInsertAdapter<QuarantinedRecordEntity>
  init {
    this.__db = __db
    // Built once and reused by every insert; the column order in createQuery must match bind
    // indices 1 to 8 below.
    this.__insertAdapterOfQuarantinedRecordEntity = object : EntityInsertAdapter<QuarantinedRecordEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `quarantined_records` (`quarantineId`,`recordId`,`acceptedHash`,`observedHash`,`reasonCode`,`sourceNodeId`,`observedAtEpochMillis`,`metadataCanonical`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuarantinedRecordEntity) {
        statement.bindText(1, entity.quarantineId)
        statement.bindText(2, entity.recordId)
        val _tmpAcceptedHash: String? = entity.acceptedHash
        // acceptedHash, sourceNodeId and metadataCanonical are nullable, so each is bound as SQL
        // NULL when absent instead of going to bindText.
        if (_tmpAcceptedHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAcceptedHash)
        }
        statement.bindText(4, entity.observedHash)
        statement.bindText(5, entity.reasonCode)
        val _tmpSourceNodeId: String? = entity.sourceNodeId
        if (_tmpSourceNodeId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSourceNodeId)
        }
        statement.bindLong(7, entity.observedAtEpochMillis)
        val _tmpMetadataCanonical: String? = entity.metadataCanonical
        if (_tmpMetadataCanonical == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMetadataCanonical)
        }
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true. insertAndReturnId gives the new row id, or
   * -1 when OR IGNORE skipped a conflicting row.
   */
  public override suspend fun insert(record: QuarantinedRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfQuarantinedRecordEntity.insertAndReturnId(_connection, record)
    _result
  }

  public override fun observeRecent(limit: Int): Flow<List<QuarantinedRecordEntity>> {
    // trimMargin cuts each line up to its '|', leaving blank lines and indentation that SQLite
    // ignores; LIMIT is the only parameter.
    val _sql: String = """
        |
        |        SELECT * FROM quarantined_records
        |        ORDER BY observedAtEpochMillis DESC, quarantineId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // The block runs outside a transaction and runs again, emitting a fresh list, each time
    // quarantined_records is invalidated.
    return createFlow(__db, false, arrayOf("quarantined_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is widened to Long for binding; in SQLite a negative LIMIT means no upper
        // bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Positions are resolved by name once per run, before stepping; a missing column throws
        // rather than reading the wrong field.
        val _columnIndexOfQuarantineId: Int = getColumnIndexOrThrow(_stmt, "quarantineId")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfAcceptedHash: Int = getColumnIndexOrThrow(_stmt, "acceptedHash")
        val _columnIndexOfObservedHash: Int = getColumnIndexOrThrow(_stmt, "observedHash")
        val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
        val _columnIndexOfSourceNodeId: Int = getColumnIndexOrThrow(_stmt, "sourceNodeId")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "observedAtEpochMillis")
        val _columnIndexOfMetadataCanonical: Int = getColumnIndexOrThrow(_stmt,
            "metadataCanonical")
        val _result: MutableList<QuarantinedRecordEntity> = mutableListOf()
        // An empty result leaves the list empty, not null.
        while (_stmt.step()) {
          val _item: QuarantinedRecordEntity
          val _tmpQuarantineId: String
          _tmpQuarantineId = _stmt.getText(_columnIndexOfQuarantineId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpAcceptedHash: String?
          if (_stmt.isNull(_columnIndexOfAcceptedHash)) {
            _tmpAcceptedHash = null
          } else {
            _tmpAcceptedHash = _stmt.getText(_columnIndexOfAcceptedHash)
          }
          val _tmpObservedHash: String
          _tmpObservedHash = _stmt.getText(_columnIndexOfObservedHash)
          val _tmpReasonCode: String
          _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
          val _tmpSourceNodeId: String?
          if (_stmt.isNull(_columnIndexOfSourceNodeId)) {
            _tmpSourceNodeId = null
          } else {
            _tmpSourceNodeId = _stmt.getText(_columnIndexOfSourceNodeId)
          }
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          val _tmpMetadataCanonical: String?
          if (_stmt.isNull(_columnIndexOfMetadataCanonical)) {
            _tmpMetadataCanonical = null
          } else {
            _tmpMetadataCanonical = _stmt.getText(_columnIndexOfMetadataCanonical)
          }
          // Arguments are positional and must follow the entity's constructor order.
          _item = QuarantinedRecordEntity(_tmpQuarantineId,_tmpRecordId,_tmpAcceptedHash,_tmpObservedHash,_tmpReasonCode,_tmpSourceNodeId,_tmpObservedAtEpochMillis,_tmpMetadataCanonical)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading or mapping throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is a String or Long that binds without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
