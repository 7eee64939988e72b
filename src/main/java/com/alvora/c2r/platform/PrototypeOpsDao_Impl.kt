/*
 * Maps each PrototypeOpsDao call onto one SQLite statement run through Room's performSuspending on
 * a connection from the given database. Inserts go through four insert adapters that live as long
 * as the DAO. Reads prepare SQL, bind arguments by 1-based position, step through the result rows
 * and build entity objects column by column. Updates and deletes bind their parameters, step once
 * and return the connection's changed-row count. Most record queries are driven by the
 * deliveryStateCode string: the update methods move records between states, and the candidate and
 * count queries select by state, kind and eligibility flag.
 */
package com.alvora.c2r.platform

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PrototypeOpsDao_Impl(
  __db: RoomDatabase,
) : PrototypeOpsDao {
  /**
   * Database handed to every performSuspending call; it is assigned once in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter used only by insertRecord; it is built with the DAO and reused for every
   * insert.
   */
  private val __insertAdapterOfPrototypeOpsRecordEntity:
      EntityInsertAdapter<PrototypeOpsRecordEntity> = PrototypeOpsRecordInsertAdapter()

  /**
   * Insert adapter used only by insertDeliveryEvent. Delivery events stored here are what
   * serverInboundReceiptCandidates checks for in its NOT EXISTS subquery.
   */
  private val __insertAdapterOfPrototypeDeliveryEventEntity:
      EntityInsertAdapter<PrototypeDeliveryEventEntity> = PrototypeDeliveryEventInsertAdapter()

  /**
   * Insert adapter used only by insertFieldTestEvent; the rows it writes are read back by the
   * field-test counters and list queries below.
   */
  private val __insertAdapterOfPrototypeFieldTestEventEntity:
      EntityInsertAdapter<PrototypeFieldTestEventEntity> = PrototypeFieldTestEventInsertAdapter()

  /**
   * Insert adapter used only by insertGatewayBatch; latestGatewayBatch reads back the newest row
   * it wrote.
   */
  private val __insertAdapterOfPrototypeGatewayBatchEntity:
      EntityInsertAdapter<PrototypeGatewayBatchEntity> = PrototypeGatewayBatchInsertAdapter()
  init {
    // The constructor parameter shadows the property, so the this. qualifier is what makes this
    // assign the field rather than the parameter to itself.
    this.__db = __db
  }

  /**
   * The false, true flags ask for a writable connection and run the insert inside a transaction.
   * The returned value is the row id the adapter reports for the new row. How a clash on an
   * existing key is handled is settled by the adapter's SQL, not in this method.
   */
  public override suspend fun insertRecord(record: PrototypeOpsRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPrototypeOpsRecordEntity.insertAndReturnId(_connection, record)
    _result
  }

  /**
   * Same write path as insertRecord. A stored event of type
   * SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER removes its record from
   * serverInboundReceiptCandidates.
   */
  public override suspend fun insertDeliveryEvent(event: PrototypeDeliveryEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPrototypeDeliveryEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Same write path as insertRecord. Whether the event carries a recordId decides whether the
   * uploadable and session counters include it.
   */
  public override suspend fun insertFieldTestEvent(event: PrototypeFieldTestEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPrototypeFieldTestEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Same write path as insertRecord. Only the newest stored batch is ever read back, through
   * latestGatewayBatch.
   */
  public override suspend fun insertGatewayBatch(batch: PrototypeGatewayBatchEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPrototypeGatewayBatchEntity.insertAndReturnId(_connection, batch)
    _result
  }

  /**
   * Looks up one record by its key and returns null when no row matches. Only the first row is
   * read, so a second match, if the key allowed one, would be ignored.
   */
  public override suspend fun getRecord(recordId: String): PrototypeOpsRecordEntity? {
    val _sql: String = "SELECT * FROM prototype_ops_records WHERE recordId = ?"
    // The true, false flags ask for a read-only connection with no surrounding transaction, which
    // is all a single SELECT needs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bind positions are 1-based, so the lone ? in the SQL is position 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        // Columns are resolved by name on the prepared statement, so SELECT * works whatever order
        // the table stores them in. A column missing from the table makes getColumnIndexOrThrow
        // throw before any row is read.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: PrototypeOpsRecordEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          // SQLite hands integers back as 64-bit values, so Int fields are read with getLong and
          // narrowed with toInt().
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          // Booleans are stored as integers: any nonzero value, for example 1 or 2, becomes true,
          // and only 0 becomes false.
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          // The arguments are positional, so this order must follow PrototypeOpsRecordEntity's
          // constructor. Reordering two String parameters there without changing this call would
          // silently swap their values.
          _result = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // the mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of inbound records still in the RECEIVED state for one conversation, oldest
   * update first, with recordId breaking ties. The peer id is bound twice. The first copy matches
   * TEXT records whose originNodeId is that peer. The second copy is compared with the literal
   * 'SERVER', which pulls in every inbound SERVER_TEXT record whatever its origin. For example,
   * peer 'n7' matches only TEXT records from 'n7', while peer 'SERVER' matches TEXT records from
   * origin 'SERVER' and all inbound SERVER_TEXT records.
   */
  public override suspend fun unreadInboundTextRecordIds(peerNodeId: String): List<String> {
    // trimMargin strips each line up to its leading '|', leaving the SQL wrapped only in
    // whitespace, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT recordId FROM prototype_ops_records
        |        WHERE directionCode = 'INBOUND'
        |          AND (
        |              (kindCode = 'TEXT' AND originNodeId = ?)
        |              OR (kindCode = 'SERVER_TEXT' AND ? = 'SERVER')
        |          )
        |          AND deliveryStateCode = 'RECEIVED'
        |        ORDER BY updatedAtEpochMillis ASC, recordId ASC
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerNodeId)
        // Both placeholders take the same peer id; position 2 is the one compared with 'SERVER'.
        _argIndex = 2
        _stmt.bindText(_argIndex, peerNodeId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only recordId is selected, so it is read from column 0 without a name lookup.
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
   * Counts unread inbound text of both kinds, grouped by originNodeId, and returns one entry per
   * origin. Origins with no RECEIVED inbound TEXT or SERVER_TEXT rows are absent from the list
   * rather than reported with zero. For example, two matching rows from 'n7' and one from 'n9'
   * give ('n7', 2) and ('n9', 1).
   */
  public override suspend fun unreadInboundTextCounts(): List<PrototypeUnreadTextCount> {
    val _sql: String = """
        |
        |        SELECT originNodeId AS peerNodeId, COUNT(*) AS unreadCount
        |        FROM prototype_ops_records
        |        WHERE kindCode IN ('TEXT', 'SERVER_TEXT')
        |          AND directionCode = 'INBOUND'
        |          AND deliveryStateCode = 'RECEIVED'
        |        GROUP BY originNodeId
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query aliases its two result columns, so their positions are fixed at 0 and 1 and no
        // lookup by name is needed.
        val _columnIndexOfPeerNodeId: Int = 0
        val _columnIndexOfUnreadCount: Int = 1
        val _result: MutableList<PrototypeUnreadTextCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrototypeUnreadTextCount
          val _tmpPeerNodeId: String
          _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
          val _tmpUnreadCount: Int
          // COUNT(*) arrives as a 64-bit integer and is narrowed to Int for the result object.
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          _item = PrototypeUnreadTextCount(_tmpPeerNodeId,_tmpUnreadCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit records, most recently updated first, leaving out the SERVER_RECEIPT,
   * MISSION_ASSIGNMENT and MISSION_STATUS kinds. Ties on updatedAtEpochMillis are broken by
   * ascending recordId, so two calls over unchanged data list the same rows in the same order.
   */
  public override suspend fun recentRecords(limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE kindCode NOT IN ('SERVER_RECEIPT', 'MISSION_ASSIGNMENT', 'MISSION_STATUS')
        |        ORDER BY updatedAtEpochMillis DESC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // limit is bound as a 64-bit integer for the LIMIT clause; in SQLite a negative LIMIT
        // means no upper bound, and 0 returns no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Each result row is turned into a record exactly as in getRecord, with the same
        // nonzero-is-true rule for both eligibility flags.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          // Positional constructor call; keep it in step with the entity's parameter order, as in
          // getRecord.
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through all records in recordId order without offsets: each call returns up to limit
   * records whose id sorts after afterRecordId. Pass the last id of one page as afterRecordId for
   * the next. For example, with ids r-05, r-11, r-20 and r-30 and a limit of 2, afterRecordId r-10
   * returns r-11 and r-20. The next call, with r-20, returns r-30, and a call after r-30 returns
   * an empty list, which marks the end.
   */
  public override suspend fun migrationRecordPage(afterRecordId: String, limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE recordId > ?
        |        ORDER BY recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Position 1 is the lower bound on recordId and position 2 is the LIMIT, the order in
        // which the placeholders appear in the SQL.
        _stmt.bindText(_argIndex, afterRecordId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Mapping is identical to recentRecords, so a schema change to the record table has to be
        // repeated in every such loop in this class.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit records waiting to go out over the mesh. The CASE ranks RELAY_PENDING
   * first, then RETRY_PENDING, then QUEUED, and the older updatedAtEpochMillis comes first only
   * within a rank. For example, a RELAY_PENDING row updated at 500, a QUEUED row at 100 and a
   * RETRY_PENDING row at 300 come back as relay 500, retry 300, queued 100.
   */
  public override suspend fun pendingMeshFrames(limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE deliveryStateCode IN ('QUEUED', 'RELAY_PENDING', 'RETRY_PENDING')
        |        ORDER BY
        |            CASE deliveryStateCode
        |                WHEN 'RELAY_PENDING' THEN 0
        |                WHEN 'RETRY_PENDING' THEN 1
        |                ELSE 2
        |            END,
        |            updatedAtEpochMillis ASC,
        |            recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    // The read runs without a transaction, so a returned row can change state before a later
    // update call acts on it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Rows are mapped with the same field-by-field reads as the other record queries.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects gateway-eligible SOS and RESOURCE records that are not yet GATEWAY_READY,
   * GATEWAY_EXPORTED or FAILED, oldest created first, at most limit of them. countGatewayPending
   * applies the same filter without a limit, so its result is the size of the full set whose
   * oldest part this method returns.
   */
  public override suspend fun gatewayCandidates(limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE gatewayEligible = 1
        |          AND kindCode IN ('SOS', 'RESOURCE')
        |          AND deliveryStateCode NOT IN ('GATEWAY_READY', 'GATEWAY_EXPORTED', 'FAILED')
        |        ORDER BY createdAtEpochMillis ASC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single bound parameter is the LIMIT; the state and kind filters are literals in the
        // SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Mapping matches the other record queries; gatewayEligible will read as true here because
        // the WHERE clause requires 1.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks SERVER_TEXT records flagged gateway-eligible whose state is neither SERVER_ACCEPTED nor
   * FAILED, oldest created first, at most limit. A record leaves this list once an update writes
   * one of those two states.
   */
  public override suspend fun serverChatUploadCandidates(limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE kindCode = 'SERVER_TEXT'
        |          AND gatewayEligible = 1
        |          AND deliveryStateCode NOT IN ('SERVER_ACCEPTED', 'FAILED')
        |        ORDER BY createdAtEpochMillis ASC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Only the LIMIT is bound; the kind and state filters are literals.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Rows are mapped the same way as in the other record queries.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds inbound SERVER_TEXT records that have no delivery event of type
   * SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER, matching the two tables on recordId through NOT
   * EXISTS. The record's delivery state is not consulted, so a record leaves this list only when
   * insertDeliveryEvent stores such an event for it. A record whose events are all of other types
   * still qualifies.
   */
  public override suspend fun serverInboundReceiptCandidates(limit: Int): List<PrototypeOpsRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_ops_records
        |        WHERE kindCode = 'SERVER_TEXT'
        |          AND directionCode = 'INBOUND'
        |          AND NOT EXISTS (
        |              SELECT 1 FROM prototype_delivery_events
        |              WHERE prototype_delivery_events.recordId = prototype_ops_records.recordId
        |                AND prototype_delivery_events.eventTypeCode = 'SERVER_CHAT_DELIVERY_CONFIRMED_TO_SERVER'
        |          )
        |        ORDER BY createdAtEpochMillis ASC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Only the LIMIT is bound; the event type and kind are literals inside the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKindCode: Int = getColumnIndexOrThrow(_stmt, "kindCode")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfAuthorLabel: Int = getColumnIndexOrThrow(_stmt, "authorLabel")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfDirectionCode: Int = getColumnIndexOrThrow(_stmt, "directionCode")
        val _columnIndexOfDeliveryStateCode: Int = getColumnIndexOrThrow(_stmt, "deliveryStateCode")
        val _columnIndexOfRelayEligible: Int = getColumnIndexOrThrow(_stmt, "relayEligible")
        val _columnIndexOfGatewayEligible: Int = getColumnIndexOrThrow(_stmt, "gatewayEligible")
        val _columnIndexOfLastPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "lastPeerNodeId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: MutableList<PrototypeOpsRecordEntity> = mutableListOf()
        // Rows are mapped the same way as in the other record queries; no event columns are
        // selected.
        while (_stmt.step()) {
          val _item: PrototypeOpsRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKindCode: String
          _tmpKindCode = _stmt.getText(_columnIndexOfKindCode)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpAuthorLabel: String
          _tmpAuthorLabel = _stmt.getText(_columnIndexOfAuthorLabel)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpDirectionCode: String
          _tmpDirectionCode = _stmt.getText(_columnIndexOfDirectionCode)
          val _tmpDeliveryStateCode: String
          _tmpDeliveryStateCode = _stmt.getText(_columnIndexOfDeliveryStateCode)
          val _tmpRelayEligible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRelayEligible).toInt()
          _tmpRelayEligible = _tmp != 0
          val _tmpGatewayEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfGatewayEligible).toInt()
          _tmpGatewayEligible = _tmp_1 != 0
          val _tmpLastPeerNodeId: String?
          if (_stmt.isNull(_columnIndexOfLastPeerNodeId)) {
            _tmpLastPeerNodeId = null
          } else {
            _tmpLastPeerNodeId = _stmt.getText(_columnIndexOfLastPeerNodeId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = PrototypeOpsRecordEntity(_tmpRecordId,_tmpKindCode,_tmpOriginNodeId,_tmpAuthorLabel,_tmpBody,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpHopCount,_tmpMaxHops,_tmpDirectionCode,_tmpDeliveryStateCode,_tmpRelayEligible,_tmpGatewayEligible,_tmpLastPeerNodeId,_tmpAttemptCount,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts records in exactly one delivery state; a state code that no row carries gives 0.
   */
  public override suspend fun countState(stateCode: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM prototype_ops_records WHERE deliveryStateCode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, stateCode)
        val _result: Int
        // COUNT(*) without GROUP BY always yields one row, so the else branch serves only as a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the table size as a Long, keeping the 64-bit count that the Int counters narrow.
   */
  public override suspend fun countRecords(): Long {
    val _sql: String = "SELECT COUNT(*) FROM prototype_ops_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestRecordCreatedAtEpochMillis(): Long {
    // MAX over an empty table is NULL, and COALESCE turns that into 0, so an empty table reports 0
    // instead of a null read.
    val _sql: String = "SELECT COALESCE(MAX(createdAtEpochMillis), 0) FROM prototype_ops_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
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
   * Counts only QUEUED and RELAY_PENDING records; RETRY_PENDING rows, which pendingMeshFrames does
   * return, are not part of this count.
   */
  public override suspend fun countQueued(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM prototype_ops_records
        |        WHERE deliveryStateCode IN ('QUEUED', 'RELAY_PENDING')
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The filter matches gatewayCandidates without its ORDER BY and LIMIT; change both queries
   * together so this count keeps matching that candidate set.
   */
  public override suspend fun countGatewayPending(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM prototype_ops_records
        |        WHERE gatewayEligible = 1
        |          AND kindCode IN ('SOS', 'RESOURCE')
        |          AND deliveryStateCode NOT IN ('GATEWAY_READY', 'GATEWAY_EXPORTED', 'FAILED')
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every field-test event, including those with a null recordId.
   */
  public override suspend fun countFieldTestEvents(): Int {
    val _sql: String = "SELECT COUNT(*) FROM prototype_field_test_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only events that carry a recordId, which is exactly the set uploadableFieldTestEvents
   * returns.
   */
  public override suspend fun countUploadableFieldTestEvents(): Int {
    val _sql: String = "SELECT COUNT(*) FROM prototype_field_test_events WHERE recordId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct non-null recordId values among field-test events; this recordId is what
   * fieldTestEventsForSession takes as its sessionId. For example, events tagged A, A and B plus
   * one untagged event give 2 sessions, 3 uploadable events and 4 events in total.
   */
  public override suspend fun countFieldTestSessions(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(DISTINCT recordId)
        |        FROM prototype_field_test_events
        |        WHERE recordId IS NOT NULL
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every event that has a recordId, in one list with no LIMIT. The sort keeps each
   * session's events together and in time order, and eventId breaks ties within the same
   * millisecond.
   */
  public override suspend fun uploadableFieldTestEvents(): List<PrototypeFieldTestEventEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_field_test_events
        |        WHERE recordId IS NOT NULL
        |        ORDER BY recordId ASC, atEpochMillis ASC, eventId ASC
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Field-test columns are resolved by name, like the record columns.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventTypeCode: Int = getColumnIndexOrThrow(_stmt, "eventTypeCode")
        val _columnIndexOfAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "atEpochMillis")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _result: MutableList<PrototypeFieldTestEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrototypeFieldTestEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventTypeCode: String
          _tmpEventTypeCode = _stmt.getText(_columnIndexOfEventTypeCode)
          val _tmpAtEpochMillis: Long
          _tmpAtEpochMillis = _stmt.getLong(_columnIndexOfAtEpochMillis)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpRecordId: String?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          }
          _item = PrototypeFieldTestEventEntity(_tmpEventId,_tmpEventTypeCode,_tmpAtEpochMillis,_tmpSummary,_tmpRecordId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's events in time order, matching sessionId against the recordId column. A
   * NULL recordId never equals a bound value, so untagged events never appear here.
   */
  public override suspend fun fieldTestEventsForSession(sessionId: String): List<PrototypeFieldTestEventEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_field_test_events
        |        WHERE recordId = ?
        |        ORDER BY atEpochMillis ASC, eventId ASC
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The session id is the only parameter, bound at position 1.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventTypeCode: Int = getColumnIndexOrThrow(_stmt, "eventTypeCode")
        val _columnIndexOfAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "atEpochMillis")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _result: MutableList<PrototypeFieldTestEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrototypeFieldTestEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventTypeCode: String
          _tmpEventTypeCode = _stmt.getText(_columnIndexOfEventTypeCode)
          val _tmpAtEpochMillis: Long
          _tmpAtEpochMillis = _stmt.getLong(_columnIndexOfAtEpochMillis)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpRecordId: String?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          }
          _item = PrototypeFieldTestEventEntity(_tmpEventId,_tmpEventTypeCode,_tmpAtEpochMillis,_tmpSummary,_tmpRecordId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recently created gateway batch, or null when the table is empty. Among
   * batches created in the same millisecond, the smallest batchId wins.
   */
  public override suspend fun latestGatewayBatch(): PrototypeGatewayBatchEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM prototype_gateway_batches
        |        ORDER BY createdAtEpochMillis DESC, batchId ASC
        |        LIMIT 1
        |        
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfRecordCount: Int = getColumnIndexOrThrow(_stmt, "recordCount")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfPayloadPreviewHash: Int = getColumnIndexOrThrow(_stmt, "payloadPreviewHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _result: PrototypeGatewayBatchEntity?
        if (_stmt.step()) {
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpRecordCount: Int
          _tmpRecordCount = _stmt.getLong(_columnIndexOfRecordCount).toInt()
          val _tmpStatusCode: String
          _tmpStatusCode = _stmt.getText(_columnIndexOfStatusCode)
          val _tmpPayloadPreviewHash: String
          _tmpPayloadPreviewHash = _stmt.getText(_columnIndexOfPayloadPreviewHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          // failureReason is the only nullable batch column; the others are read directly.
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          // Positional constructor call; the order must follow PrototypeGatewayBatchEntity's
          // parameters.
          _result = PrototypeGatewayBatchEntity(_tmpBatchId,_tmpCreatedAtEpochMillis,_tmpRecordCount,_tmpStatusCode,_tmpPayloadPreviewHash,_tmpPayloadJson,_tmpFailureReason)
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
   * Overwrites the state, timestamp, last peer and failure reason of one record in a write
   * transaction. It returns the changed-row count: 1 when recordId exists and 0 when it does not.
   * Null arguments are bound as SQL NULL, so passing null clears lastPeerNodeId or failureReason
   * instead of keeping the old value. attemptCount is left untouched; updateRecordFailure is the
   * variant that raises it.
   */
  public override suspend fun updateRecordState(
    recordId: String,
    stateCode: String,
    updatedAtEpochMillis: Long,
    peerNodeId: String?,
    failureReason: String?,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE prototype_ops_records
        |        SET deliveryStateCode = ?,
        |            updatedAtEpochMillis = ?,
        |            lastPeerNodeId = ?,
        |            failureReason = ?
        |        WHERE recordId = ?
        |        
    """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, stateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        // peerNodeId is optional: a null argument writes NULL to the column.
        if (peerNodeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, peerNodeId)
        }
        _argIndex = 4
        if (failureReason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, failureReason)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, recordId)
        // An UPDATE produces no rows, so one step() runs it to completion.
        _stmt.step()
        // Asks the connection how many rows the statement just run changed, and that number
        // becomes the method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every listed record to READ in one statement, with the same updatedAtEpochMillis for all
   * and failureReason cleared; lastPeerNodeId keeps its value. The SQL is built per call because
   * the IN list needs one placeholder per id. The result counts changed rows, so ids with no
   * record add nothing, and a repeated id is counted once because each row is updated at most
   * once.
   */
  public override suspend fun markRecordsRead(recordIds: List<String>, updatedAtEpochMillis: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE prototype_ops_records")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET deliveryStateCode = 'READ',")
    _stringBuilder.append("\n")
    // The timestamp placeholder comes before the IN list, so it is bound at position 1.
    _stringBuilder.append("            updatedAtEpochMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            failureReason = NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE recordId IN (")
    val _inputSize: Int = recordIds.size
    // appendPlaceholders writes one comma-separated ? per id; three ids give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 2
        // Ids are bound from position 2 onward in list order: with three ids they land at 2, 3 and
        // 4, after the timestamp.
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The whole batch is one UPDATE, so a single step() applies it inside the write
        // transaction.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Makes the same assignments as updateRecordState and also runs attemptCount = attemptCount + 1
   * inside SQLite, so the increment starts from the stored value within the write transaction. For
   * example, a record with attemptCount 2 ends this call with 3 and the given state. Returns 1 for
   * an existing recordId and 0 otherwise, and in the 0 case no counter changes.
   */
  public override suspend fun updateRecordFailure(
    recordId: String,
    stateCode: String,
    updatedAtEpochMillis: Long,
    peerNodeId: String?,
    failureReason: String?,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE prototype_ops_records
        |        SET deliveryStateCode = ?,
        |            updatedAtEpochMillis = ?,
        |            lastPeerNodeId = ?,
        |            attemptCount = attemptCount + 1,
        |            failureReason = ?
        |        WHERE recordId = ?
        |        
    """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the placeholders: state, timestamp, peer, failure reason, then
        // recordId for the WHERE clause. The increment takes no parameter.
        _stmt.bindText(_argIndex, stateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        // A null peer writes NULL, as in updateRecordState.
        if (peerNodeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, peerNodeId)
        }
        _argIndex = 4
        // A null failure reason also writes NULL, clearing any earlier message.
        if (failureReason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, failureReason)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, recordId)
        // One step() runs the UPDATE, and the changed-row count that follows tells whether the
        // record existed.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Built the same way as markRecordsRead but writes GATEWAY_READY. Since that state is in the
   * exclusion list of gatewayCandidates and countGatewayPending, the listed records drop out of
   * both.
   */
  public override suspend fun markRecordsGatewayReady(recordIds: List<String>, updatedAtEpochMillis: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE prototype_ops_records")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET deliveryStateCode = 'GATEWAY_READY',")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updatedAtEpochMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            failureReason = NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE recordId IN (")
    val _inputSize: Int = recordIds.size
    // One placeholder per id, placed after the timestamp placeholder.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The timestamp goes to position 1 and the ids fill positions 2 onward, in list order.
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 2
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step() applies the update to all listed rows in the transaction.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every field-test event, tagged or not, and returns how many rows were removed.
   * Afterwards countFieldTestEvents, countUploadableFieldTestEvents and countFieldTestSessions all
   * report 0.
   */
  public override suspend fun clearFieldTestEvents(): Int {
    val _sql: String = "DELETE FROM prototype_field_test_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // DELETE returns no rows, so one step() completes it before the change count is read.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports that no type converters are needed: every column maps to String, Long, Int or
     * Boolean and is converted inline in the methods above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
