package com.alvora.c2r.`data`.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DeliveryEvidenceDao_Impl(
  __db: RoomDatabase,
) : DeliveryEvidenceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDeliveryEvidenceIdEntity: EntityInsertAdapter<DeliveryEvidenceIdEntity>

  private val __insertAdapterOfCustodyEventEntity: EntityInsertAdapter<CustodyEventEntity>

  private val __insertAdapterOfReceiptEventEntity: EntityInsertAdapter<ReceiptEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeliveryEvidenceIdEntity = object :
        EntityInsertAdapter<DeliveryEvidenceIdEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `delivery_evidence_ids` (`evidenceId`,`evidenceHash`,`recordId`,`branchCode`,`observedAtEpochMillis`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeliveryEvidenceIdEntity) {
        statement.bindText(1, entity.evidenceId)
        statement.bindText(2, entity.evidenceHash)
        statement.bindText(3, entity.recordId)
        statement.bindText(4, entity.branchCode)
        statement.bindLong(5, entity.observedAtEpochMillis)
      }
    }
    this.__insertAdapterOfCustodyEventEntity = object :
        EntityInsertAdapter<CustodyEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `custody_events` (`eventId`,`eventHash`,`recordId`,`recordHash`,`eventTypeCode`,`observedByNodeId`,`relatedNodeId`,`occurredAtEpochMillis`,`externalReference`,`issuerSignature`,`issuerPublicKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustodyEventEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.eventHash)
        statement.bindText(3, entity.recordId)
        statement.bindText(4, entity.recordHash)
        statement.bindText(5, entity.eventTypeCode)
        statement.bindText(6, entity.observedByNodeId)
        val _tmpRelatedNodeId: String? = entity.relatedNodeId
        if (_tmpRelatedNodeId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRelatedNodeId)
        }
        statement.bindLong(8, entity.occurredAtEpochMillis)
        val _tmpExternalReference: String? = entity.externalReference
        if (_tmpExternalReference == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExternalReference)
        }
        statement.bindBlob(10, entity.issuerSignature)
        statement.bindBlob(11, entity.issuerPublicKey)
      }
    }
    this.__insertAdapterOfReceiptEventEntity = object :
        EntityInsertAdapter<ReceiptEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `receipt_events` (`receiptId`,`receiptHash`,`recordId`,`recordHash`,`receiptTypeCode`,`issuerNodeId`,`intendedRecipientNodeId`,`occurredAtEpochMillis`,`externalReference`,`issuerSignature`,`issuerPublicKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReceiptEventEntity) {
        statement.bindText(1, entity.receiptId)
        statement.bindText(2, entity.receiptHash)
        statement.bindText(3, entity.recordId)
        statement.bindText(4, entity.recordHash)
        statement.bindText(5, entity.receiptTypeCode)
        statement.bindText(6, entity.issuerNodeId)
        val _tmpIntendedRecipientNodeId: String? = entity.intendedRecipientNodeId
        if (_tmpIntendedRecipientNodeId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpIntendedRecipientNodeId)
        }
        statement.bindLong(8, entity.occurredAtEpochMillis)
        val _tmpExternalReference: String? = entity.externalReference
        if (_tmpExternalReference == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExternalReference)
        }
        statement.bindBlob(10, entity.issuerSignature)
        statement.bindBlob(11, entity.issuerPublicKey)
      }
    }
  }

  public override suspend fun insertEvidenceId(evidence: DeliveryEvidenceIdEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDeliveryEvidenceIdEntity.insertAndReturnId(_connection,
        evidence)
    _result
  }

  public override suspend fun insertCustodyEvent(event: CustodyEventEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCustodyEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  public override suspend fun insertReceiptEvent(event: ReceiptEventEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReceiptEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  public override suspend fun getEvidenceId(evidenceId: String): DeliveryEvidenceIdEntity? {
    val _sql: String = "SELECT * FROM delivery_evidence_ids WHERE evidenceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, evidenceId)
        val _columnIndexOfEvidenceId: Int = getColumnIndexOrThrow(_stmt, "evidenceId")
        val _columnIndexOfEvidenceHash: Int = getColumnIndexOrThrow(_stmt, "evidenceHash")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfBranchCode: Int = getColumnIndexOrThrow(_stmt, "branchCode")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "observedAtEpochMillis")
        val _result: DeliveryEvidenceIdEntity?
        if (_stmt.step()) {
          val _tmpEvidenceId: String
          _tmpEvidenceId = _stmt.getText(_columnIndexOfEvidenceId)
          val _tmpEvidenceHash: String
          _tmpEvidenceHash = _stmt.getText(_columnIndexOfEvidenceHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpBranchCode: String
          _tmpBranchCode = _stmt.getText(_columnIndexOfBranchCode)
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          _result = DeliveryEvidenceIdEntity(_tmpEvidenceId,_tmpEvidenceHash,_tmpRecordId,_tmpBranchCode,_tmpObservedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCustodyEvent(eventId: String): CustodyEventEntity? {
    val _sql: String = "SELECT * FROM custody_events WHERE eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventHash: Int = getColumnIndexOrThrow(_stmt, "eventHash")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfEventTypeCode: Int = getColumnIndexOrThrow(_stmt, "eventTypeCode")
        val _columnIndexOfObservedByNodeId: Int = getColumnIndexOrThrow(_stmt, "observedByNodeId")
        val _columnIndexOfRelatedNodeId: Int = getColumnIndexOrThrow(_stmt, "relatedNodeId")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurredAtEpochMillis")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt,
            "externalReference")
        val _columnIndexOfIssuerSignature: Int = getColumnIndexOrThrow(_stmt, "issuerSignature")
        val _columnIndexOfIssuerPublicKey: Int = getColumnIndexOrThrow(_stmt, "issuerPublicKey")
        val _result: CustodyEventEntity?
        if (_stmt.step()) {
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventHash: String
          _tmpEventHash = _stmt.getText(_columnIndexOfEventHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpEventTypeCode: String
          _tmpEventTypeCode = _stmt.getText(_columnIndexOfEventTypeCode)
          val _tmpObservedByNodeId: String
          _tmpObservedByNodeId = _stmt.getText(_columnIndexOfObservedByNodeId)
          val _tmpRelatedNodeId: String?
          if (_stmt.isNull(_columnIndexOfRelatedNodeId)) {
            _tmpRelatedNodeId = null
          } else {
            _tmpRelatedNodeId = _stmt.getText(_columnIndexOfRelatedNodeId)
          }
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpIssuerSignature: ByteArray
          _tmpIssuerSignature = _stmt.getBlob(_columnIndexOfIssuerSignature)
          val _tmpIssuerPublicKey: ByteArray
          _tmpIssuerPublicKey = _stmt.getBlob(_columnIndexOfIssuerPublicKey)
          _result = CustodyEventEntity(_tmpEventId,_tmpEventHash,_tmpRecordId,_tmpRecordHash,_tmpEventTypeCode,_tmpObservedByNodeId,_tmpRelatedNodeId,_tmpOccurredAtEpochMillis,_tmpExternalReference,_tmpIssuerSignature,_tmpIssuerPublicKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getReceiptEvent(receiptId: String): ReceiptEventEntity? {
    val _sql: String = "SELECT * FROM receipt_events WHERE receiptId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfReceiptHash: Int = getColumnIndexOrThrow(_stmt, "receiptHash")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfReceiptTypeCode: Int = getColumnIndexOrThrow(_stmt, "receiptTypeCode")
        val _columnIndexOfIssuerNodeId: Int = getColumnIndexOrThrow(_stmt, "issuerNodeId")
        val _columnIndexOfIntendedRecipientNodeId: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientNodeId")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurredAtEpochMillis")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt,
            "externalReference")
        val _columnIndexOfIssuerSignature: Int = getColumnIndexOrThrow(_stmt, "issuerSignature")
        val _columnIndexOfIssuerPublicKey: Int = getColumnIndexOrThrow(_stmt, "issuerPublicKey")
        val _result: ReceiptEventEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: String
          _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          val _tmpReceiptHash: String
          _tmpReceiptHash = _stmt.getText(_columnIndexOfReceiptHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpReceiptTypeCode: String
          _tmpReceiptTypeCode = _stmt.getText(_columnIndexOfReceiptTypeCode)
          val _tmpIssuerNodeId: String
          _tmpIssuerNodeId = _stmt.getText(_columnIndexOfIssuerNodeId)
          val _tmpIntendedRecipientNodeId: String?
          if (_stmt.isNull(_columnIndexOfIntendedRecipientNodeId)) {
            _tmpIntendedRecipientNodeId = null
          } else {
            _tmpIntendedRecipientNodeId = _stmt.getText(_columnIndexOfIntendedRecipientNodeId)
          }
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpIssuerSignature: ByteArray
          _tmpIssuerSignature = _stmt.getBlob(_columnIndexOfIssuerSignature)
          val _tmpIssuerPublicKey: ByteArray
          _tmpIssuerPublicKey = _stmt.getBlob(_columnIndexOfIssuerPublicKey)
          _result = ReceiptEventEntity(_tmpReceiptId,_tmpReceiptHash,_tmpRecordId,_tmpRecordHash,_tmpReceiptTypeCode,_tmpIssuerNodeId,_tmpIntendedRecipientNodeId,_tmpOccurredAtEpochMillis,_tmpExternalReference,_tmpIssuerSignature,_tmpIssuerPublicKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pageEvents(
    recordId: String,
    afterEpochMillis: Long,
    afterEvidenceId: String,
    limit: Int,
  ): List<DeliveryEvidenceRow> {
    val _sql: String = """
        |
        |        SELECT
        |            eventId AS evidenceId,
        |            eventHash AS evidenceHash,
        |            recordId,
        |            recordHash,
        |            eventTypeCode AS typeCode,
        |            observedByNodeId,
        |            relatedNodeId,
        |            occurredAtEpochMillis,
        |            externalReference,
        |            issuerSignature,
        |            issuerPublicKey
        |        FROM custody_events
        |        WHERE recordId = ?
        |          AND (
        |              occurredAtEpochMillis > ?
        |              OR (occurredAtEpochMillis = ? AND eventId > ?)
        |          )
        |        UNION ALL
        |        SELECT
        |            receiptId AS evidenceId,
        |            receiptHash AS evidenceHash,
        |            recordId,
        |            recordHash,
        |            receiptTypeCode AS typeCode,
        |            issuerNodeId AS observedByNodeId,
        |            intendedRecipientNodeId AS relatedNodeId,
        |            occurredAtEpochMillis,
        |            externalReference,
        |            issuerSignature,
        |            issuerPublicKey
        |        FROM receipt_events
        |        WHERE recordId = ?
        |          AND (
        |              occurredAtEpochMillis > ?
        |              OR (occurredAtEpochMillis = ? AND receiptId > ?)
        |          )
        |        ORDER BY occurredAtEpochMillis ASC, evidenceId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterEvidenceId)
        _argIndex = 5
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, afterEpochMillis)
        _argIndex = 7
        _stmt.bindLong(_argIndex, afterEpochMillis)
        _argIndex = 8
        _stmt.bindText(_argIndex, afterEvidenceId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfEvidenceId: Int = 0
        val _columnIndexOfEvidenceHash: Int = 1
        val _columnIndexOfRecordId: Int = 2
        val _columnIndexOfRecordHash: Int = 3
        val _columnIndexOfTypeCode: Int = 4
        val _columnIndexOfObservedByNodeId: Int = 5
        val _columnIndexOfRelatedNodeId: Int = 6
        val _columnIndexOfOccurredAtEpochMillis: Int = 7
        val _columnIndexOfExternalReference: Int = 8
        val _columnIndexOfIssuerSignature: Int = 9
        val _columnIndexOfIssuerPublicKey: Int = 10
        val _result: MutableList<DeliveryEvidenceRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeliveryEvidenceRow
          val _tmpEvidenceId: String
          _tmpEvidenceId = _stmt.getText(_columnIndexOfEvidenceId)
          val _tmpEvidenceHash: String
          _tmpEvidenceHash = _stmt.getText(_columnIndexOfEvidenceHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpTypeCode: String
          _tmpTypeCode = _stmt.getText(_columnIndexOfTypeCode)
          val _tmpObservedByNodeId: String
          _tmpObservedByNodeId = _stmt.getText(_columnIndexOfObservedByNodeId)
          val _tmpRelatedNodeId: String?
          if (_stmt.isNull(_columnIndexOfRelatedNodeId)) {
            _tmpRelatedNodeId = null
          } else {
            _tmpRelatedNodeId = _stmt.getText(_columnIndexOfRelatedNodeId)
          }
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpIssuerSignature: ByteArray
          _tmpIssuerSignature = _stmt.getBlob(_columnIndexOfIssuerSignature)
          val _tmpIssuerPublicKey: ByteArray
          _tmpIssuerPublicKey = _stmt.getBlob(_columnIndexOfIssuerPublicKey)
          _item =
              DeliveryEvidenceRow(_tmpEvidenceId,_tmpEvidenceHash,_tmpRecordId,_tmpRecordHash,_tmpTypeCode,_tmpObservedByNodeId,_tmpRelatedNodeId,_tmpOccurredAtEpochMillis,_tmpExternalReference,_tmpIssuerSignature,_tmpIssuerPublicKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCustodyEvents(recordId: String, limit: Int): Flow<List<CustodyEventEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM custody_events
        |        WHERE recordId = ?
        |        ORDER BY occurredAtEpochMillis ASC, eventId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("custody_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventHash: Int = getColumnIndexOrThrow(_stmt, "eventHash")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfEventTypeCode: Int = getColumnIndexOrThrow(_stmt, "eventTypeCode")
        val _columnIndexOfObservedByNodeId: Int = getColumnIndexOrThrow(_stmt, "observedByNodeId")
        val _columnIndexOfRelatedNodeId: Int = getColumnIndexOrThrow(_stmt, "relatedNodeId")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurredAtEpochMillis")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt,
            "externalReference")
        val _columnIndexOfIssuerSignature: Int = getColumnIndexOrThrow(_stmt, "issuerSignature")
        val _columnIndexOfIssuerPublicKey: Int = getColumnIndexOrThrow(_stmt, "issuerPublicKey")
        val _result: MutableList<CustodyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustodyEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventHash: String
          _tmpEventHash = _stmt.getText(_columnIndexOfEventHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpEventTypeCode: String
          _tmpEventTypeCode = _stmt.getText(_columnIndexOfEventTypeCode)
          val _tmpObservedByNodeId: String
          _tmpObservedByNodeId = _stmt.getText(_columnIndexOfObservedByNodeId)
          val _tmpRelatedNodeId: String?
          if (_stmt.isNull(_columnIndexOfRelatedNodeId)) {
            _tmpRelatedNodeId = null
          } else {
            _tmpRelatedNodeId = _stmt.getText(_columnIndexOfRelatedNodeId)
          }
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpIssuerSignature: ByteArray
          _tmpIssuerSignature = _stmt.getBlob(_columnIndexOfIssuerSignature)
          val _tmpIssuerPublicKey: ByteArray
          _tmpIssuerPublicKey = _stmt.getBlob(_columnIndexOfIssuerPublicKey)
          _item =
              CustodyEventEntity(_tmpEventId,_tmpEventHash,_tmpRecordId,_tmpRecordHash,_tmpEventTypeCode,_tmpObservedByNodeId,_tmpRelatedNodeId,_tmpOccurredAtEpochMillis,_tmpExternalReference,_tmpIssuerSignature,_tmpIssuerPublicKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeReceiptEvents(recordId: String, limit: Int): Flow<List<ReceiptEventEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM receipt_events
        |        WHERE recordId = ?
        |        ORDER BY occurredAtEpochMillis ASC, receiptId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("receipt_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfReceiptHash: Int = getColumnIndexOrThrow(_stmt, "receiptHash")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfReceiptTypeCode: Int = getColumnIndexOrThrow(_stmt, "receiptTypeCode")
        val _columnIndexOfIssuerNodeId: Int = getColumnIndexOrThrow(_stmt, "issuerNodeId")
        val _columnIndexOfIntendedRecipientNodeId: Int = getColumnIndexOrThrow(_stmt,
            "intendedRecipientNodeId")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurredAtEpochMillis")
        val _columnIndexOfExternalReference: Int = getColumnIndexOrThrow(_stmt,
            "externalReference")
        val _columnIndexOfIssuerSignature: Int = getColumnIndexOrThrow(_stmt, "issuerSignature")
        val _columnIndexOfIssuerPublicKey: Int = getColumnIndexOrThrow(_stmt, "issuerPublicKey")
        val _result: MutableList<ReceiptEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReceiptEventEntity
          val _tmpReceiptId: String
          _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          val _tmpReceiptHash: String
          _tmpReceiptHash = _stmt.getText(_columnIndexOfReceiptHash)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpReceiptTypeCode: String
          _tmpReceiptTypeCode = _stmt.getText(_columnIndexOfReceiptTypeCode)
          val _tmpIssuerNodeId: String
          _tmpIssuerNodeId = _stmt.getText(_columnIndexOfIssuerNodeId)
          val _tmpIntendedRecipientNodeId: String?
          if (_stmt.isNull(_columnIndexOfIntendedRecipientNodeId)) {
            _tmpIntendedRecipientNodeId = null
          } else {
            _tmpIntendedRecipientNodeId = _stmt.getText(_columnIndexOfIntendedRecipientNodeId)
          }
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExternalReference: String?
          if (_stmt.isNull(_columnIndexOfExternalReference)) {
            _tmpExternalReference = null
          } else {
            _tmpExternalReference = _stmt.getText(_columnIndexOfExternalReference)
          }
          val _tmpIssuerSignature: ByteArray
          _tmpIssuerSignature = _stmt.getBlob(_columnIndexOfIssuerSignature)
          val _tmpIssuerPublicKey: ByteArray
          _tmpIssuerPublicKey = _stmt.getBlob(_columnIndexOfIssuerPublicKey)
          _item =
              ReceiptEventEntity(_tmpReceiptId,_tmpReceiptHash,_tmpRecordId,_tmpRecordHash,_tmpReceiptTypeCode,_tmpIssuerNodeId,_tmpIntendedRecipientNodeId,_tmpOccurredAtEpochMillis,_tmpExternalReference,_tmpIssuerSignature,_tmpIssuerPublicKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
