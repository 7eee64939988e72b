/*
 * Keeps a persisted queue of outbound work items in the outbound_work table, with SQLite under
 * Room. Items are inserted once, then picked up by urgency and eligibility time, and moved between
 * states by guarded UPDATE statements. Those statements change a row only if it is still in the
 * pending state code the caller passes in. Every state code is supplied by the caller, so this
 * class holds no state names of its own. Reads run on a read-only connection without a
 * transaction, and writes run in a write transaction. Expired and finished rows are removed in
 * bounded batches, and rows can also be removed by their owning records.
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
 * Implements OutboundWorkV1Dao by preparing each statement on a connection lent by
 * performSuspending, binding parameters by 1-based position, and closing the statement in a
 * finally block so it is released even when binding, stepping or row mapping throws. Reads map
 * every column by name into OutboundWorkEntity. Writes return how many rows changed, so a 0 tells
 * the caller that a guard condition did not match.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class OutboundWorkV1Dao_Impl(
  __db: RoomDatabase,
) : OutboundWorkV1Dao {
  /**
   * The database every method runs against; it is set once in init and all connections come from
   * it through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Reusable insert binder for OutboundWorkEntity, built once in init and used only by insert.
   */
  private val __insertAdapterOfOutboundWorkEntity: EntityInsertAdapter<OutboundWorkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboundWorkEntity = object : EntityInsertAdapter<OutboundWorkEntity>() {
      // INSERT OR IGNORE means a row that would break a key or constraint is skipped instead of
      // raising an error. An existing row is therefore never overwritten here, and its state,
      // attempts and acknowledgement survive a repeated insert. The 21 column names must stay in
      // the same order as the bind positions below.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `outbound_work` (`workId`,`subjectTypeCode`,`subjectId`,`expectedAcknowledgementReceiptId`,`nextHopCode`,`nextHopNodeId`,`finalDestinationCode`,`finalDestinationNodeId`,`messageLayerCode`,`urgency`,`routeRevision`,`hopCount`,`firstQueuedAtEpochMillis`,`nextEligibleAtEpochMillis`,`attemptCount`,`lastAttemptAtEpochMillis`,`expiresAtEpochMillis`,`stateCode`,`lastFailureCode`,`acknowledgedReceiptId`,`acknowledgedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the entity fields to positions 1 to 21 in the order of the column list in
      // createQuery. Adding or moving a column means changing both places together, or values land
      // in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: OutboundWorkEntity) {
        statement.bindText(1, entity.workId)
        statement.bindText(2, entity.subjectTypeCode)
        statement.bindText(3, entity.subjectId)
        statement.bindText(4, entity.expectedAcknowledgementReceiptId)
        statement.bindText(5, entity.nextHopCode)
        // Each nullable field is copied to a local and checked, so NULL is bound explicitly
        // instead of calling bindText with null. The same pattern repeats for positions 8, 16, 19,
        // 20 and 21.
        val _tmpNextHopNodeId: String? = entity.nextHopNodeId
        if (_tmpNextHopNodeId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNextHopNodeId)
        }
        statement.bindText(7, entity.finalDestinationCode)
        val _tmpFinalDestinationNodeId: String? = entity.finalDestinationNodeId
        if (_tmpFinalDestinationNodeId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFinalDestinationNodeId)
        }
        statement.bindText(9, entity.messageLayerCode)
        // SQLite integers are 64-bit, so Int fields are widened with toLong on write and narrowed
        // back with toInt when rows are read.
        statement.bindLong(10, entity.urgency.toLong())
        statement.bindLong(11, entity.routeRevision)
        statement.bindLong(12, entity.hopCount.toLong())
        statement.bindLong(13, entity.firstQueuedAtEpochMillis)
        statement.bindLong(14, entity.nextEligibleAtEpochMillis)
        statement.bindLong(15, entity.attemptCount.toLong())
        val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
        if (_tmpLastAttemptAtEpochMillis == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpLastAttemptAtEpochMillis)
        }
        statement.bindLong(17, entity.expiresAtEpochMillis)
        statement.bindText(18, entity.stateCode)
        val _tmpLastFailureCode: String? = entity.lastFailureCode
        if (_tmpLastFailureCode == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLastFailureCode)
        }
        val _tmpAcknowledgedReceiptId: String? = entity.acknowledgedReceiptId
        if (_tmpAcknowledgedReceiptId == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpAcknowledgedReceiptId)
        }
        val _tmpAcknowledgedAtEpochMillis: Long? = entity.acknowledgedAtEpochMillis
        if (_tmpAcknowledgedAtEpochMillis == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpAcknowledgedAtEpochMillis)
        }
      }
    }
  }

  /**
   * Writes one item through the adapter inside a write transaction (isReadOnly false,
   * inTransaction true) and returns the row id that insertAndReturnId reports.
   */
  public override suspend fun insert(work: OutboundWorkEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfOutboundWorkEntity.insertAndReturnId(_connection, work)
    _result
  }

  /**
   * Looks up one item by workId and returns null when no row matches.
   */
  public override suspend fun `get`(workId: String): OutboundWorkEntity? {
    val _sql: String = "SELECT * FROM outbound_work WHERE workId = ?"
    // The arguments true, false ask for a read-only connection with no transaction; every read in
    // this class uses this pair.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workId)
        // Columns are found by name in the SELECT * result, so their physical order in the table
        // does not matter. A column missing from the table makes getColumnIndexOrThrow throw
        // before any row is read.
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfSubjectTypeCode: Int = getColumnIndexOrThrow(_stmt, "subjectTypeCode")
        val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
        val _columnIndexOfExpectedAcknowledgementReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "expectedAcknowledgementReceiptId")
        val _columnIndexOfNextHopCode: Int = getColumnIndexOrThrow(_stmt, "nextHopCode")
        val _columnIndexOfNextHopNodeId: Int = getColumnIndexOrThrow(_stmt, "nextHopNodeId")
        val _columnIndexOfFinalDestinationCode: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationCode")
        val _columnIndexOfFinalDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationNodeId")
        val _columnIndexOfMessageLayerCode: Int = getColumnIndexOrThrow(_stmt, "messageLayerCode")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfRouteRevision: Int = getColumnIndexOrThrow(_stmt, "routeRevision")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfFirstQueuedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "firstQueuedAtEpochMillis")
        val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextEligibleAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _columnIndexOfAcknowledgedReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedReceiptId")
        val _columnIndexOfAcknowledgedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedAtEpochMillis")
        val _result: OutboundWorkEntity?
        if (_stmt.step()) {
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpSubjectTypeCode: String
          _tmpSubjectTypeCode = _stmt.getText(_columnIndexOfSubjectTypeCode)
          val _tmpSubjectId: String
          _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
          val _tmpExpectedAcknowledgementReceiptId: String
          _tmpExpectedAcknowledgementReceiptId =
              _stmt.getText(_columnIndexOfExpectedAcknowledgementReceiptId)
          val _tmpNextHopCode: String
          _tmpNextHopCode = _stmt.getText(_columnIndexOfNextHopCode)
          val _tmpNextHopNodeId: String?
          if (_stmt.isNull(_columnIndexOfNextHopNodeId)) {
            _tmpNextHopNodeId = null
          } else {
            _tmpNextHopNodeId = _stmt.getText(_columnIndexOfNextHopNodeId)
          }
          val _tmpFinalDestinationCode: String
          _tmpFinalDestinationCode = _stmt.getText(_columnIndexOfFinalDestinationCode)
          val _tmpFinalDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfFinalDestinationNodeId)) {
            _tmpFinalDestinationNodeId = null
          } else {
            _tmpFinalDestinationNodeId = _stmt.getText(_columnIndexOfFinalDestinationNodeId)
          }
          val _tmpMessageLayerCode: String
          _tmpMessageLayerCode = _stmt.getText(_columnIndexOfMessageLayerCode)
          val _tmpUrgency: Int
          // The stored integer is narrowed to Int, keeping only its low 32 bits, so a value
          // written through the Int fields reads back unchanged.
          _tmpUrgency = _stmt.getLong(_columnIndexOfUrgency).toInt()
          val _tmpRouteRevision: Long
          _tmpRouteRevision = _stmt.getLong(_columnIndexOfRouteRevision)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpFirstQueuedAtEpochMillis: Long
          _tmpFirstQueuedAtEpochMillis = _stmt.getLong(_columnIndexOfFirstQueuedAtEpochMillis)
          val _tmpNextEligibleAtEpochMillis: Long
          _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpAcknowledgedReceiptId: String?
          if (_stmt.isNull(_columnIndexOfAcknowledgedReceiptId)) {
            _tmpAcknowledgedReceiptId = null
          } else {
            _tmpAcknowledgedReceiptId = _stmt.getText(_columnIndexOfAcknowledgedReceiptId)
          }
          val _tmpAcknowledgedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAcknowledgedAtEpochMillis)) {
            _tmpAcknowledgedAtEpochMillis = null
          } else {
            _tmpAcknowledgedAtEpochMillis = _stmt.getLong(_columnIndexOfAcknowledgedAtEpochMillis)
          }
          _result =
              OutboundWorkEntity(_tmpWorkId,_tmpSubjectTypeCode,_tmpSubjectId,_tmpExpectedAcknowledgementReceiptId,_tmpNextHopCode,_tmpNextHopNodeId,_tmpFinalDestinationCode,_tmpFinalDestinationNodeId,_tmpMessageLayerCode,_tmpUrgency,_tmpRouteRevision,_tmpHopCount,_tmpFirstQueuedAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpAttemptCount,_tmpLastAttemptAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpStateCode,_tmpLastFailureCode,_tmpAcknowledgedReceiptId,_tmpAcknowledgedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement on both the normal and the
        // exceptional path; every read and write here follows this rule.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit items that are in the given pending state, eligible now and not yet
   * expired, in the order a dispatcher should try them.
   */
  public override suspend fun readyPending(
    pendingStateCode: String,
    nowEpochMillis: Long,
    limit: Int,
  ): List<OutboundWorkEntity> {
    // The eligibility bound is inclusive and the expiry bound is strict. With now = 1000, a row
    // with nextEligibleAtEpochMillis 1000 is returned, but a row with expiresAtEpochMillis 1000 is
    // not. That same row does match the expiresAtEpochMillis <= now test in expireDuePending, so
    // no row qualifies for both. Ordering puts higher urgency first, then the oldest
    // firstQueuedAtEpochMillis, then workId as a final tie-break, so equal rows come back in a
    // stable order. For example, urgency 2 queued at 500 comes before urgency 1 queued at 100.
    val _sql: String = """
        |
        |        SELECT * FROM outbound_work
        |        WHERE stateCode = ?
        |          AND nextEligibleAtEpochMillis <= ?
        |          AND expiresAtEpochMillis > ?
        |        ORDER BY urgency DESC, firstQueuedAtEpochMillis ASC, workId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same nowEpochMillis fills both time placeholders, positions 2 and 3, so both tests
        // use one instant.
        _stmt.bindText(_argIndex, pendingStateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 4
        // LIMIT takes the value as given: 0 returns an empty list, and in SQLite a negative LIMIT
        // means no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfSubjectTypeCode: Int = getColumnIndexOrThrow(_stmt, "subjectTypeCode")
        val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
        val _columnIndexOfExpectedAcknowledgementReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "expectedAcknowledgementReceiptId")
        val _columnIndexOfNextHopCode: Int = getColumnIndexOrThrow(_stmt, "nextHopCode")
        val _columnIndexOfNextHopNodeId: Int = getColumnIndexOrThrow(_stmt, "nextHopNodeId")
        val _columnIndexOfFinalDestinationCode: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationCode")
        val _columnIndexOfFinalDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationNodeId")
        val _columnIndexOfMessageLayerCode: Int = getColumnIndexOrThrow(_stmt, "messageLayerCode")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfRouteRevision: Int = getColumnIndexOrThrow(_stmt, "routeRevision")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfFirstQueuedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "firstQueuedAtEpochMillis")
        val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextEligibleAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _columnIndexOfAcknowledgedReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedReceiptId")
        val _columnIndexOfAcknowledgedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedAtEpochMillis")
        val _result: MutableList<OutboundWorkEntity> = mutableListOf()
        // Each step yields one row, mapped with the same field-by-field rules as get, and the list
        // keeps the SQL order.
        while (_stmt.step()) {
          val _item: OutboundWorkEntity
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpSubjectTypeCode: String
          _tmpSubjectTypeCode = _stmt.getText(_columnIndexOfSubjectTypeCode)
          val _tmpSubjectId: String
          _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
          val _tmpExpectedAcknowledgementReceiptId: String
          _tmpExpectedAcknowledgementReceiptId =
              _stmt.getText(_columnIndexOfExpectedAcknowledgementReceiptId)
          val _tmpNextHopCode: String
          _tmpNextHopCode = _stmt.getText(_columnIndexOfNextHopCode)
          val _tmpNextHopNodeId: String?
          if (_stmt.isNull(_columnIndexOfNextHopNodeId)) {
            _tmpNextHopNodeId = null
          } else {
            _tmpNextHopNodeId = _stmt.getText(_columnIndexOfNextHopNodeId)
          }
          val _tmpFinalDestinationCode: String
          _tmpFinalDestinationCode = _stmt.getText(_columnIndexOfFinalDestinationCode)
          val _tmpFinalDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfFinalDestinationNodeId)) {
            _tmpFinalDestinationNodeId = null
          } else {
            _tmpFinalDestinationNodeId = _stmt.getText(_columnIndexOfFinalDestinationNodeId)
          }
          val _tmpMessageLayerCode: String
          _tmpMessageLayerCode = _stmt.getText(_columnIndexOfMessageLayerCode)
          val _tmpUrgency: Int
          _tmpUrgency = _stmt.getLong(_columnIndexOfUrgency).toInt()
          val _tmpRouteRevision: Long
          _tmpRouteRevision = _stmt.getLong(_columnIndexOfRouteRevision)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpFirstQueuedAtEpochMillis: Long
          _tmpFirstQueuedAtEpochMillis = _stmt.getLong(_columnIndexOfFirstQueuedAtEpochMillis)
          val _tmpNextEligibleAtEpochMillis: Long
          _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpAcknowledgedReceiptId: String?
          if (_stmt.isNull(_columnIndexOfAcknowledgedReceiptId)) {
            _tmpAcknowledgedReceiptId = null
          } else {
            _tmpAcknowledgedReceiptId = _stmt.getText(_columnIndexOfAcknowledgedReceiptId)
          }
          val _tmpAcknowledgedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAcknowledgedAtEpochMillis)) {
            _tmpAcknowledgedAtEpochMillis = null
          } else {
            _tmpAcknowledgedAtEpochMillis = _stmt.getLong(_columnIndexOfAcknowledgedAtEpochMillis)
          }
          _item =
              OutboundWorkEntity(_tmpWorkId,_tmpSubjectTypeCode,_tmpSubjectId,_tmpExpectedAcknowledgementReceiptId,_tmpNextHopCode,_tmpNextHopNodeId,_tmpFinalDestinationCode,_tmpFinalDestinationNodeId,_tmpMessageLayerCode,_tmpUrgency,_tmpRouteRevision,_tmpHopCount,_tmpFirstQueuedAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpAttemptCount,_tmpLastAttemptAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpStateCode,_tmpLastFailureCode,_tmpAcknowledgedReceiptId,_tmpAcknowledgedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every item for one subject type and subject id, in any state, oldest
   * firstQueuedAtEpochMillis first, with workId breaking ties, capped at limit.
   */
  public override suspend fun forRecord(
    recordSubjectTypeCode: String,
    recordId: String,
    limit: Int,
  ): List<OutboundWorkEntity> {
    // Unlike readyPending, there is no state, eligibility or expiry filter here, so acknowledged,
    // terminal and expired items are included.
    val _sql: String = """
        |
        |        SELECT * FROM outbound_work
        |        WHERE subjectTypeCode = ?
        |          AND subjectId = ?
        |        ORDER BY firstQueuedAtEpochMillis ASC, workId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordSubjectTypeCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfSubjectTypeCode: Int = getColumnIndexOrThrow(_stmt, "subjectTypeCode")
        val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
        val _columnIndexOfExpectedAcknowledgementReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "expectedAcknowledgementReceiptId")
        val _columnIndexOfNextHopCode: Int = getColumnIndexOrThrow(_stmt, "nextHopCode")
        val _columnIndexOfNextHopNodeId: Int = getColumnIndexOrThrow(_stmt, "nextHopNodeId")
        val _columnIndexOfFinalDestinationCode: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationCode")
        val _columnIndexOfFinalDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "finalDestinationNodeId")
        val _columnIndexOfMessageLayerCode: Int = getColumnIndexOrThrow(_stmt, "messageLayerCode")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfRouteRevision: Int = getColumnIndexOrThrow(_stmt, "routeRevision")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfFirstQueuedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "firstQueuedAtEpochMillis")
        val _columnIndexOfNextEligibleAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextEligibleAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "lastAttemptAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _columnIndexOfAcknowledgedReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedReceiptId")
        val _columnIndexOfAcknowledgedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedAtEpochMillis")
        val _result: MutableList<OutboundWorkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboundWorkEntity
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpSubjectTypeCode: String
          _tmpSubjectTypeCode = _stmt.getText(_columnIndexOfSubjectTypeCode)
          val _tmpSubjectId: String
          _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
          val _tmpExpectedAcknowledgementReceiptId: String
          _tmpExpectedAcknowledgementReceiptId =
              _stmt.getText(_columnIndexOfExpectedAcknowledgementReceiptId)
          val _tmpNextHopCode: String
          _tmpNextHopCode = _stmt.getText(_columnIndexOfNextHopCode)
          val _tmpNextHopNodeId: String?
          if (_stmt.isNull(_columnIndexOfNextHopNodeId)) {
            _tmpNextHopNodeId = null
          } else {
            _tmpNextHopNodeId = _stmt.getText(_columnIndexOfNextHopNodeId)
          }
          val _tmpFinalDestinationCode: String
          _tmpFinalDestinationCode = _stmt.getText(_columnIndexOfFinalDestinationCode)
          val _tmpFinalDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfFinalDestinationNodeId)) {
            _tmpFinalDestinationNodeId = null
          } else {
            _tmpFinalDestinationNodeId = _stmt.getText(_columnIndexOfFinalDestinationNodeId)
          }
          val _tmpMessageLayerCode: String
          _tmpMessageLayerCode = _stmt.getText(_columnIndexOfMessageLayerCode)
          val _tmpUrgency: Int
          _tmpUrgency = _stmt.getLong(_columnIndexOfUrgency).toInt()
          val _tmpRouteRevision: Long
          _tmpRouteRevision = _stmt.getLong(_columnIndexOfRouteRevision)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpFirstQueuedAtEpochMillis: Long
          _tmpFirstQueuedAtEpochMillis = _stmt.getLong(_columnIndexOfFirstQueuedAtEpochMillis)
          val _tmpNextEligibleAtEpochMillis: Long
          _tmpNextEligibleAtEpochMillis = _stmt.getLong(_columnIndexOfNextEligibleAtEpochMillis)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpAcknowledgedReceiptId: String?
          if (_stmt.isNull(_columnIndexOfAcknowledgedReceiptId)) {
            _tmpAcknowledgedReceiptId = null
          } else {
            _tmpAcknowledgedReceiptId = _stmt.getText(_columnIndexOfAcknowledgedReceiptId)
          }
          val _tmpAcknowledgedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAcknowledgedAtEpochMillis)) {
            _tmpAcknowledgedAtEpochMillis = null
          } else {
            _tmpAcknowledgedAtEpochMillis = _stmt.getLong(_columnIndexOfAcknowledgedAtEpochMillis)
          }
          _item =
              OutboundWorkEntity(_tmpWorkId,_tmpSubjectTypeCode,_tmpSubjectId,_tmpExpectedAcknowledgementReceiptId,_tmpNextHopCode,_tmpNextHopNodeId,_tmpFinalDestinationCode,_tmpFinalDestinationNodeId,_tmpMessageLayerCode,_tmpUrgency,_tmpRouteRevision,_tmpHopCount,_tmpFirstQueuedAtEpochMillis,_tmpNextEligibleAtEpochMillis,_tmpAttemptCount,_tmpLastAttemptAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpStateCode,_tmpLastFailureCode,_tmpAcknowledgedReceiptId,_tmpAcknowledgedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows in outbound_work regardless of state.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM outbound_work"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) yields exactly one row even on an empty table, so the first step gives the
        // count directly.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          // Fallback for a step that yields no row; it reports 0 instead of reading a row that is
          // not there.
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of workIds greater than afterWorkId in ascending order. To walk the whole
   * table, pass the last workId of the previous page as the next afterWorkId. A page shorter than
   * limit, or an empty one, means the end has been reached.
   */
  public override suspend fun migrationCheckPage(afterWorkId: String, limit: Int):
      List<MigrationWorkCheckRow> {
    // Paging by the last key instead of OFFSET keeps each page a range lookup on workId. Rows
    // inserted or deleted between pages cannot shift later pages. The comparison uses text
    // ordering under the column's collation.
    val _sql: String = """
        |
        |        SELECT workId
        |        FROM outbound_work
        |        WHERE workId > ?
        |        ORDER BY workId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, afterWorkId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Only workId is selected, so it is always column 0 and no name lookup is needed.
        val _cursorIndexOfWorkId: Int = 0
        val _result: MutableList<MigrationWorkCheckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MigrationWorkCheckRow
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_cursorIndexOfWorkId)
          _item = MigrationWorkCheckRow(_tmpWorkId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to attemptCount and stamps lastAttemptAtEpochMillis, but only while the row is in the
   * given pending state. A return of 0 means no row with that workId is in that state, for example
   * because it was already acknowledged or ended.
   */
  public override suspend fun recordAttempt(
    workId: String,
    pendingStateCode: String,
    attemptedAtEpochMillis: Long,
  ): Int {
    // The increment happens inside SQLite, so two calls in a row give +2 and no read-modify-write
    // happens in Kotlin.
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET attemptCount = attemptCount + 1,
        |            lastAttemptAtEpochMillis = ?
        |        WHERE workId = ?
        |          AND stateCode = ?
        |        
        """.trimMargin()
    // The arguments false, true run the statement on a writable connection inside a transaction;
    // every write in this class uses this pair.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, workId)
        _argIndex = 3
        _stmt.bindText(_argIndex, pendingStateCode)
        _stmt.step()
        // Reports the number of rows changed by the statement just stepped, which is the method's
        // Int result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pushes a pending item's next eligibility time later and records why the attempt failed. It
   * leaves attemptCount and stateCode untouched.
   */
  public override suspend fun scheduleRetry(
    workId: String,
    pendingStateCode: String,
    expectedAttemptCount: Int,
    nextEligibleAtEpochMillis: Long,
    failureCode: String,
  ): Int {
    // The attemptCount guard makes the update conditional on the count the caller last saw. If
    // expectedAttemptCount is 3 but another recordAttempt has raised the row to 4, no row matches,
    // 0 is returned, and the newer attempt's schedule is not overwritten. The stateCode guard
    // likewise skips rows that are no longer pending.
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET nextEligibleAtEpochMillis = ?,
        |            lastFailureCode = ?
        |        WHERE workId = ?
        |          AND stateCode = ?
        |          AND attemptCount = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nextEligibleAtEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, workId)
        _argIndex = 4
        _stmt.bindText(_argIndex, pendingStateCode)
        _argIndex = 5
        // Bound as the fifth and last parameter, matching the attemptCount placeholder.
        _stmt.bindLong(_argIndex, expectedAttemptCount.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a pending item to ackedStateCode and stores the receipt id and time, but only if the
   * receipt matches the one the item expects.
   */
  public override suspend fun markAcknowledged(
    workId: String,
    pendingStateCode: String,
    ackedStateCode: String,
    receiptId: String,
    acknowledgedAtEpochMillis: Long,
  ): Int {
    // After rebindPending has set a new expectedAcknowledgementReceiptId, a receipt carrying the
    // old id no longer matches, changes nothing and returns 0. A second acknowledgement of the
    // same item also returns 0, because the row has already left the pending state.
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET stateCode = ?,
        |            acknowledgedReceiptId = ?,
        |            acknowledgedAtEpochMillis = ?
        |        WHERE workId = ?
        |          AND stateCode = ?
        |          AND expectedAcknowledgementReceiptId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ackedStateCode)
        _argIndex = 2
        // receiptId fills two placeholders, position 2 as the stored value and position 6 as the
        // match test, so the stored acknowledgedReceiptId always equals the expected id it was
        // checked against.
        _stmt.bindText(_argIndex, receiptId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, acknowledgedAtEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, workId)
        _argIndex = 5
        _stmt.bindText(_argIndex, pendingStateCode)
        _argIndex = 6
        _stmt.bindText(_argIndex, receiptId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites the routing of a pending item: next hop, expected receipt id, message layer, urgency,
   * route revision, hop count and next eligibility time. It also clears lastFailureCode.
   * attemptCount, firstQueuedAtEpochMillis, expiresAtEpochMillis and the state are not changed.
   */
  public override suspend fun rebindPending(
    workId: String,
    pendingStateCode: String,
    nextHopCode: String,
    nextHopNodeId: String?,
    expectedReceiptId: String,
    messageLayerCode: String,
    urgency: Int,
    routeRevision: Long,
    hopCount: Int,
    nextEligibleAtEpochMillis: Long,
  ): Int {
    // Setting a new expectedAcknowledgementReceiptId here is what makes markAcknowledged reject
    // receipts for the previous binding. lastFailureCode is reset because the old failure
    // described the old route.
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET nextHopCode = ?,
        |            nextHopNodeId = ?,
        |            expectedAcknowledgementReceiptId = ?,
        |            messageLayerCode = ?,
        |            urgency = ?,
        |            routeRevision = ?,
        |            hopCount = ?,
        |            nextEligibleAtEpochMillis = ?,
        |            lastFailureCode = NULL
        |        WHERE workId = ?
        |          AND stateCode = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, nextHopCode)
        _argIndex = 2
        // nextHopNodeId is nullable, so NULL is bound explicitly when it is absent, matching how
        // insert stores it.
        if (nextHopNodeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, nextHopNodeId)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, expectedReceiptId)
        _argIndex = 4
        _stmt.bindText(_argIndex, messageLayerCode)
        _argIndex = 5
        _stmt.bindLong(_argIndex, urgency.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, routeRevision)
        _argIndex = 7
        _stmt.bindLong(_argIndex, hopCount.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, nextEligibleAtEpochMillis)
        _argIndex = 9
        _stmt.bindText(_argIndex, workId)
        _argIndex = 10
        _stmt.bindText(_argIndex, pendingStateCode)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ends a pending item by moving it to terminalStateCode and recording the failure code. It
   * returns 0 if the item is not in the pending state.
   */
  public override suspend fun markTerminal(
    workId: String,
    pendingStateCode: String,
    terminalStateCode: String,
    failureCode: String,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET stateCode = ?,
        |            lastFailureCode = ?
        |        WHERE workId = ?
        |          AND stateCode = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, terminalStateCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, workId)
        _argIndex = 4
        _stmt.bindText(_argIndex, pendingStateCode)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves at most limit pending items whose expiry has passed to expiredStateCode, earliest expiry
   * first, and returns how many were moved. Calling it repeatedly drains a backlog; with limit 100
   * and 250 due items, successive calls return 100, 100, 50, then 0.
   */
  public override suspend fun expireDuePending(
    pendingStateCode: String,
    expiredStateCode: String,
    nowEpochMillis: Long,
    failureCode: String,
    limit: Int,
  ): Int {
    // The subquery picks the rows so that LIMIT and ORDER BY bound the batch, and the outer UPDATE
    // changes exactly those workIds. Expiry is inclusive: expiresAtEpochMillis == now counts as
    // due, which is the boundary readyPending excludes.
    val _sql: String = """
        |
        |        UPDATE outbound_work
        |        SET stateCode = ?,
        |            lastFailureCode = ?,
        |            lastAttemptAtEpochMillis = ?
        |        WHERE workId IN (
        |            SELECT workId
        |            FROM outbound_work
        |            WHERE stateCode = ?
        |              AND expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC, workId ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, expiredStateCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 3
        // lastAttemptAtEpochMillis is set to the expiry time. Because deleteOldTerminal falls back
        // to this column when measuring age, an expired row ages from when it expired and not from
        // when it was queued.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, pendingStateCode)
        _argIndex = 5
        // nowEpochMillis is bound twice, at position 3 for the stored time and at position 5 for
        // the due test, so both use the same instant.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes up to limit rows whose state is in terminalStateCodes and whose age reference is at or
   * before beforeEpochMillis, oldest first. It returns the number deleted, so repeated calls clear
   * a backlog in batches.
   */
  public override suspend fun deleteOldTerminal(
    terminalStateCodes: List<String>,
    beforeEpochMillis: Long,
    limit: Int,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM outbound_work")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE workId IN (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            SELECT workId")
    _stringBuilder.append("\n")
    _stringBuilder.append("            FROM outbound_work")
    _stringBuilder.append("\n")
    // One placeholder is appended for each state code. Each code uses one SQLite host parameter,
    // plus two more for the cutoff and limit. With an empty list, the IN () test matches no row
    // and nothing is deleted.
    _stringBuilder.append("            WHERE stateCode IN (")
    val _inputSize: Int = terminalStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // The age reference is the first non-null of acknowledgedAtEpochMillis,
    // lastAttemptAtEpochMillis and firstQueuedAtEpochMillis. For example, a row never acknowledged
    // but last tried at 700 and queued at 100 has age reference 700, and it is deleted only if 700
    // <= beforeEpochMillis.
    _stringBuilder.append("              AND COALESCE(")
    _stringBuilder.append("\n")
    _stringBuilder.append("                  acknowledgedAtEpochMillis,")
    _stringBuilder.append("\n")
    _stringBuilder.append("                  lastAttemptAtEpochMillis,")
    _stringBuilder.append("\n")
    _stringBuilder.append("                  firstQueuedAtEpochMillis")
    _stringBuilder.append("\n")
    _stringBuilder.append("              ) <= ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    // Ordering by the same expression removes the oldest rows first, with workId as tie-break, so
    // a limited batch always takes a well-defined set.
    _stringBuilder.append("            ORDER BY COALESCE(")
    _stringBuilder.append("\n")
    _stringBuilder.append("                acknowledgedAtEpochMillis,")
    _stringBuilder.append("\n")
    _stringBuilder.append("                lastAttemptAtEpochMillis,")
    _stringBuilder.append("\n")
    _stringBuilder.append("                firstQueuedAtEpochMillis")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ) ASC, workId ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("            LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // State codes take positions 1 to n in list order, matching the placeholders appended
        // above.
        for (_item: String in terminalStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The cutoff and the limit follow the list. With two state codes, the codes are ?1 and ?2,
        // beforeEpochMillis is ?3 and limit is ?4.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _argIndex = 1 + _inputSize + 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item, in any state, that belongs to one of recordIds. An item belongs either
   * directly, through subjectTypeCode recordSubjectTypeCode, or through a delivery_facts receipt
   * tied to one of those records, through subjectTypeCode factSubjectTypeCode. It returns the
   * number of rows deleted.
   */
  public override suspend fun deleteForRecords(
    recordIds: List<String>,
    recordSubjectTypeCode: String,
    factSubjectTypeCode: String,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM outbound_work")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE (")
    _stringBuilder.append("\n")
    // The first branch matches items whose subject is the record itself, with one placeholder for
    // the type and one for each record id.
    _stringBuilder.append("            subjectTypeCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND subjectId IN (")
    val _inputSize: Int = recordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ) OR (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            subjectTypeCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND subjectId IN (")
    _stringBuilder.append("\n")
    // The second branch matches items whose subjectId is a receiptId in delivery_facts for any of
    // the records, so items about those records' receipts are removed in the same statement.
    _stringBuilder.append("                SELECT receiptId")
    _stringBuilder.append("\n")
    _stringBuilder.append("                FROM delivery_facts")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE recordId IN (")
    val _inputSize_1: Int = recordIds.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Position 1 is the record subject type, and the record ids follow at positions 2 to n+1.
        _stmt.bindText(_argIndex, recordSubjectTypeCode)
        _argIndex = 2
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The fact subject type sits right after the first id list, at n+2, and the second copy of
        // the ids fills n+3 to 2n+2. With two ids, positions 1 to 6 hold type, id, id, fact type,
        // id, id. The whole list is bound twice, so it uses 2n+2 host parameters.
        _argIndex = 1 + _inputSize + 1
        _stmt.bindText(_argIndex, factSubjectTypeCode)
        _argIndex = 1 + _inputSize + 1 + 1
        for (_item_1: String in recordIds) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists no type converters, since every column here is read and written as plain text or
   * integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
