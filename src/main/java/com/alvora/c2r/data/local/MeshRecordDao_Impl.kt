/*
 * Stores and reads mesh envelope rows in the Room table mesh_envelopes, implementing MeshRecordDao
 * over one RoomDatabase. Writes go through a single insert adapter built in init and reused on
 * every call. Each read passes a block to performSuspending, or to createFlow for the observed
 * query. The block prepares a statement on the supplied connection, binds arguments by 1-based
 * position, resolves result columns by name, turns each row into a MeshEnvelopeEntity and closes
 * the statement in a finally block. The insert's column order, its bind positions and the entity
 * constructor's argument order all have to match, so a schema change touches all three.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase that every query in the class runs against. All mutable state lives in
 * that database; the class itself only holds the database and the insert adapter, and neither
 * changes after init.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MeshRecordDao_Impl(
  __db: RoomDatabase,
) : MeshRecordDao {
  /**
   * Set once in init and passed to performSuspending or createFlow on every call, so all reads and
   * writes share this database's connections and invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insertEnvelope call; its SQL text and its bind method
   * together fix the meaning of placeholders 1 to 20.
   */
  private val __insertAdapterOfMeshEnvelopeEntity: EntityInsertAdapter<MeshEnvelopeEntity>
  init {
    // Both properties are declared without initializers, so they must be assigned here, before any
    // method can run.
    this.__db = __db
    this.__insertAdapterOfMeshEnvelopeEntity = object : EntityInsertAdapter<MeshEnvelopeEntity>() {
      // INSERT OR IGNORE makes SQLite skip a row that would violate a constraint such as a
      // uniqueness or primary-key rule, instead of raising an error; re-inserting an envelope that
      // is already stored therefore does not fail. The list names 20 columns and has 20
      // placeholders, and bind fills them in the same order.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `mesh_envelopes` (`recordId`,`recordHash`,`payloadHash`,`canonicalVersion`,`protocolMajor`,`originNodeId`,`originIncarnationId`,`originSequence`,`recordTypeCode`,`visibilityScopeCode`,`destinationNodeId`,`createdAtEpochMillis`,`expiresAtEpochMillis`,`maxHops`,`priorityCode`,`payloadEncodingCode`,`originPublicKey`,`payloadBytes`,`signature`,`acceptedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 20 follow the column list in createQuery one for one; adding,
      // removing or moving a column means changing both places and keeping the numbers contiguous.
      protected override fun bind(statement: SQLiteStatement, entity: MeshEnvelopeEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.recordHash)
        statement.bindText(3, entity.payloadHash)
        // Int fields are widened to Long because SQLite binds integers as 64-bit values; the
        // readers below narrow them back with toInt.
        statement.bindLong(4, entity.canonicalVersion.toLong())
        statement.bindLong(5, entity.protocolMajor.toLong())
        statement.bindText(6, entity.originNodeId)
        statement.bindText(7, entity.originIncarnationId)
        statement.bindLong(8, entity.originSequence)
        statement.bindText(9, entity.recordTypeCode)
        statement.bindText(10, entity.visibilityScopeCode)
        // destinationNodeId is the only nullable field this method handles, so it is the only one
        // that can store SQL NULL; a null value binds NULL at position 11, and every other field
        // binds its value directly.
        val _tmpDestinationNodeId: String? = entity.destinationNodeId
        if (_tmpDestinationNodeId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDestinationNodeId)
        }
        statement.bindLong(12, entity.createdAtEpochMillis)
        statement.bindLong(13, entity.expiresAtEpochMillis)
        statement.bindLong(14, entity.maxHops.toLong())
        statement.bindText(15, entity.priorityCode)
        statement.bindText(16, entity.payloadEncodingCode)
        // The three byte-array fields go into BLOB columns 17 to 19 as they are, with no encoding
        // step.
        statement.bindBlob(17, entity.originPublicKey)
        statement.bindBlob(18, entity.payloadBytes)
        statement.bindBlob(19, entity.signature)
        statement.bindLong(20, entity.acceptedAtEpochMillis)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true), unlike the reads below, which
   * pass true and false. Because of OR IGNORE, a conflicting envelope leaves the table unchanged
   * and raises no error; the Long returned is the id that the adapter's insertAndReturnId reports.
   */
  public override suspend fun insertEnvelope(envelope: MeshEnvelopeEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMeshEnvelopeEntity.insertAndReturnId(_connection, envelope)
    _result
  }

  /**
   * Fetches the full row whose recordId equals the argument; returns null when no row matches. It
   * runs read-only and outside a transaction.
   */
  public override suspend fun getEnvelope(recordId: String): MeshEnvelopeEntity? {
    val _sql: String = "SELECT * FROM mesh_envelopes WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        // Column positions are looked up by name in the SELECT * result, so the physical column
        // order of the table does not matter; if a named column is missing, the lookup throws
        // before any row is read.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfCanonicalVersion: Int = getColumnIndexOrThrow(_stmt, "canonicalVersion")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
            "originIncarnationId")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt,
            "visibilityScopeCode")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "destinationNodeId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfPriorityCode: Int = getColumnIndexOrThrow(_stmt, "priorityCode")
        val _columnIndexOfPayloadEncodingCode: Int = getColumnIndexOrThrow(_stmt,
            "payloadEncodingCode")
        val _columnIndexOfOriginPublicKey: Int = getColumnIndexOrThrow(_stmt, "originPublicKey")
        val _columnIndexOfPayloadBytes: Int = getColumnIndexOrThrow(_stmt, "payloadBytes")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfAcceptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acceptedAtEpochMillis")
        val _result: MeshEnvelopeEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpCanonicalVersion: Int
          // Integer columns come back as Long and are narrowed with toInt to the entity's Int
          // fields, mirroring the widening done in bind.
          _tmpCanonicalVersion = _stmt.getLong(_columnIndexOfCanonicalVersion).toInt()
          val _tmpProtocolMajor: Int
          _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpOriginIncarnationId: String
          _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
          val _tmpOriginSequence: Long
          _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpPriorityCode: String
          _tmpPriorityCode = _stmt.getText(_columnIndexOfPriorityCode)
          val _tmpPayloadEncodingCode: String
          _tmpPayloadEncodingCode = _stmt.getText(_columnIndexOfPayloadEncodingCode)
          val _tmpOriginPublicKey: ByteArray
          _tmpOriginPublicKey = _stmt.getBlob(_columnIndexOfOriginPublicKey)
          val _tmpPayloadBytes: ByteArray
          _tmpPayloadBytes = _stmt.getBlob(_columnIndexOfPayloadBytes)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpAcceptedAtEpochMillis: Long
          _tmpAcceptedAtEpochMillis = _stmt.getLong(_columnIndexOfAcceptedAtEpochMillis)
          // Arguments are positional and follow the same 20-field order as the insert, from
          // recordId through acceptedAtEpochMillis; reordering entity fields requires matching
          // this call.
          _result = MeshEnvelopeEntity(_tmpRecordId,_tmpRecordHash,_tmpPayloadHash,_tmpCanonicalVersion,_tmpProtocolMajor,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpOriginSequence,_tmpRecordTypeCode,_tmpVisibilityScopeCode,_tmpDestinationNodeId,_tmpCreatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpMaxHops,_tmpPriorityCode,_tmpPayloadEncodingCode,_tmpOriginPublicKey,_tmpPayloadBytes,_tmpSignature,_tmpAcceptedAtEpochMillis)
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one envelope by the combination of origin node, origin incarnation and origin sequence.
   * LIMIT 1 means that if several rows share all three values, only one is returned, and the query
   * sets no order to say which.
   */
  public override suspend fun getEnvelopeByOriginSequence(
    originNodeId: String,
    originIncarnationId: String,
    originSequence: Long,
  ): MeshEnvelopeEntity? {
    // trimMargin strips everything up to and including each leading '|' and drops the blank first
    // and last lines; the spaces left after each '|' are only whitespace to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM mesh_envelopes
        |        WHERE originNodeId = ?
        |          AND originIncarnationId = ?
        |          AND originSequence = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The three values fill the placeholders in the order they appear in the WHERE clause:
        // node at 1, incarnation at 2, sequence at 3.
        _stmt.bindText(_argIndex, originNodeId)
        _argIndex = 2
        _stmt.bindText(_argIndex, originIncarnationId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, originSequence)
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfCanonicalVersion: Int = getColumnIndexOrThrow(_stmt, "canonicalVersion")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
            "originIncarnationId")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt,
            "visibilityScopeCode")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "destinationNodeId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfPriorityCode: Int = getColumnIndexOrThrow(_stmt, "priorityCode")
        val _columnIndexOfPayloadEncodingCode: Int = getColumnIndexOrThrow(_stmt,
            "payloadEncodingCode")
        val _columnIndexOfOriginPublicKey: Int = getColumnIndexOrThrow(_stmt, "originPublicKey")
        val _columnIndexOfPayloadBytes: Int = getColumnIndexOrThrow(_stmt, "payloadBytes")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfAcceptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acceptedAtEpochMillis")
        val _result: MeshEnvelopeEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpCanonicalVersion: Int
          _tmpCanonicalVersion = _stmt.getLong(_columnIndexOfCanonicalVersion).toInt()
          val _tmpProtocolMajor: Int
          _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpOriginIncarnationId: String
          _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
          val _tmpOriginSequence: Long
          _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpPriorityCode: String
          _tmpPriorityCode = _stmt.getText(_columnIndexOfPriorityCode)
          val _tmpPayloadEncodingCode: String
          _tmpPayloadEncodingCode = _stmt.getText(_columnIndexOfPayloadEncodingCode)
          val _tmpOriginPublicKey: ByteArray
          _tmpOriginPublicKey = _stmt.getBlob(_columnIndexOfOriginPublicKey)
          val _tmpPayloadBytes: ByteArray
          _tmpPayloadBytes = _stmt.getBlob(_columnIndexOfPayloadBytes)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpAcceptedAtEpochMillis: Long
          _tmpAcceptedAtEpochMillis = _stmt.getLong(_columnIndexOfAcceptedAtEpochMillis)
          _result = MeshEnvelopeEntity(_tmpRecordId,_tmpRecordHash,_tmpPayloadHash,_tmpCanonicalVersion,_tmpProtocolMajor,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpOriginSequence,_tmpRecordTypeCode,_tmpVisibilityScopeCode,_tmpDestinationNodeId,_tmpCreatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpMaxHops,_tmpPriorityCode,_tmpPayloadEncodingCode,_tmpOriginPublicKey,_tmpPayloadBytes,_tmpSignature,_tmpAcceptedAtEpochMillis)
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
   * Reads only the recordHash column, so the single result column is at index 0 and no name lookup
   * is needed.
   */
  public override suspend fun getRecordHash(recordId: String): String? {
    val _sql: String = "SELECT recordHash FROM mesh_envelopes WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        val _result: String?
        if (_stmt.step()) {
          // Returns null in two cases that the caller cannot tell apart: no row with this
          // recordId, or a row whose recordHash is SQL NULL.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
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
   * Reports whether any row has this recordId without loading the row itself.
   */
  public override suspend fun contains(recordId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM mesh_envelopes WHERE recordId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, recordId)
        val _result: Boolean
        // EXISTS always yields one row holding 0 or 1, so step() is expected to succeed; for
        // example, an unknown id gives 0, which maps to false. The else branch only covers a
        // result with no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of an origin's envelopes with sequence strictly greater than afterSequence,
   * in ascending sequence order. Passing the last sequence seen as the next afterSequence walks
   * the origin forward; for example, afterSequence 10 with limit 3 returns sequences 11, 12 and 13
   * when they exist. A null nowEpochMillis turns off the expiry filter.
   */
  public override suspend fun pageByOrigin(
    originNodeId: String,
    originIncarnationId: String,
    afterSequence: Long,
    nowEpochMillis: Long?,
    limit: Int,
  ): List<MeshEnvelopeEntity> {
    // The expiry test keeps rows whose expiresAtEpochMillis is strictly greater than now; for
    // example, with now 1000, a row expiring at 1001 is kept and one expiring at 1000 is left out.
    // recordId breaks ties between rows with equal originSequence so the order stays stable.
    val _sql: String = """
        |
        |        SELECT * FROM mesh_envelopes
        |        WHERE originNodeId = ?
        |          AND originIncarnationId = ?
        |          AND originSequence > ?
        |          AND (? IS NULL OR expiresAtEpochMillis > ?)
        |        ORDER BY originSequence ASC, recordId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, originNodeId)
        _argIndex = 2
        _stmt.bindText(_argIndex, originIncarnationId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterSequence)
        _argIndex = 4
        // The same nowEpochMillis is bound twice because the SQL uses two separate placeholders:
        // position 4 feeds the IS NULL check and position 5 feeds the comparison. With null, both
        // bind NULL, the first test is true and every row passes.
        if (nowEpochMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, nowEpochMillis)
        }
        _argIndex = 5
        if (nowEpochMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, nowEpochMillis)
        }
        _argIndex = 6
        // SQLite treats a negative LIMIT as no upper bound, and a limit of 0 returns an empty
        // list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfCanonicalVersion: Int = getColumnIndexOrThrow(_stmt, "canonicalVersion")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
            "originIncarnationId")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt,
            "visibilityScopeCode")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "destinationNodeId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfPriorityCode: Int = getColumnIndexOrThrow(_stmt, "priorityCode")
        val _columnIndexOfPayloadEncodingCode: Int = getColumnIndexOrThrow(_stmt,
            "payloadEncodingCode")
        val _columnIndexOfOriginPublicKey: Int = getColumnIndexOrThrow(_stmt, "originPublicKey")
        val _columnIndexOfPayloadBytes: Int = getColumnIndexOrThrow(_stmt, "payloadBytes")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfAcceptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acceptedAtEpochMillis")
        val _result: MutableList<MeshEnvelopeEntity> = mutableListOf()
        // Every row produced by the statement is mapped and appended in query order; if no row
        // matches, an empty list is returned rather than null.
        while (_stmt.step()) {
          val _item: MeshEnvelopeEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpCanonicalVersion: Int
          _tmpCanonicalVersion = _stmt.getLong(_columnIndexOfCanonicalVersion).toInt()
          val _tmpProtocolMajor: Int
          _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpOriginIncarnationId: String
          _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
          val _tmpOriginSequence: Long
          _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpPriorityCode: String
          _tmpPriorityCode = _stmt.getText(_columnIndexOfPriorityCode)
          val _tmpPayloadEncodingCode: String
          _tmpPayloadEncodingCode = _stmt.getText(_columnIndexOfPayloadEncodingCode)
          val _tmpOriginPublicKey: ByteArray
          _tmpOriginPublicKey = _stmt.getBlob(_columnIndexOfOriginPublicKey)
          val _tmpPayloadBytes: ByteArray
          _tmpPayloadBytes = _stmt.getBlob(_columnIndexOfPayloadBytes)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpAcceptedAtEpochMillis: Long
          _tmpAcceptedAtEpochMillis = _stmt.getLong(_columnIndexOfAcceptedAtEpochMillis)
          _item =
              MeshEnvelopeEntity(_tmpRecordId,_tmpRecordHash,_tmpPayloadHash,_tmpCanonicalVersion,_tmpProtocolMajor,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpOriginSequence,_tmpRecordTypeCode,_tmpVisibilityScopeCode,_tmpDestinationNodeId,_tmpCreatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpMaxHops,_tmpPriorityCode,_tmpPayloadEncodingCode,_tmpOriginPublicKey,_tmpPayloadBytes,_tmpSignature,_tmpAcceptedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the envelopes whose recordId is in the given list, up to limit rows. The SQL is
   * assembled per call because the number of IN placeholders depends on the list size.
   */
  public override suspend fun getByIds(recordIds: List<String>, limit: Int):
      List<MeshEnvelopeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM mesh_envelopes")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE recordId IN (")
    val _inputSize: Int = recordIds.size
    // appendPlaceholders writes one '?' per id, separated by commas; for example, three ids
    // produce IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // Results come back ordered by creation time, then recordId, not in the order of recordIds. A
    // duplicate id in the input does not duplicate its row, because IN matches each row at most
    // once.
    _stringBuilder.append("        ORDER BY createdAtEpochMillis ASC, recordId ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    // The LIMIT placeholder comes after all the IN placeholders, so its position depends on the
    // list size.
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound to positions 1 to n in list order, matching the n placeholders written
        // above.
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The limit's position is computed from the input size rather than taken from the loop
        // counter; for example, three ids put it at position 4, and an empty list puts it at
        // position 1.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfCanonicalVersion: Int = getColumnIndexOrThrow(_stmt, "canonicalVersion")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
            "originIncarnationId")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt,
            "visibilityScopeCode")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "destinationNodeId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfPriorityCode: Int = getColumnIndexOrThrow(_stmt, "priorityCode")
        val _columnIndexOfPayloadEncodingCode: Int = getColumnIndexOrThrow(_stmt,
            "payloadEncodingCode")
        val _columnIndexOfOriginPublicKey: Int = getColumnIndexOrThrow(_stmt, "originPublicKey")
        val _columnIndexOfPayloadBytes: Int = getColumnIndexOrThrow(_stmt, "payloadBytes")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfAcceptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acceptedAtEpochMillis")
        val _result: MutableList<MeshEnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MeshEnvelopeEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpCanonicalVersion: Int
          _tmpCanonicalVersion = _stmt.getLong(_columnIndexOfCanonicalVersion).toInt()
          val _tmpProtocolMajor: Int
          _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpOriginIncarnationId: String
          _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
          val _tmpOriginSequence: Long
          _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpPriorityCode: String
          _tmpPriorityCode = _stmt.getText(_columnIndexOfPriorityCode)
          val _tmpPayloadEncodingCode: String
          _tmpPayloadEncodingCode = _stmt.getText(_columnIndexOfPayloadEncodingCode)
          val _tmpOriginPublicKey: ByteArray
          _tmpOriginPublicKey = _stmt.getBlob(_columnIndexOfOriginPublicKey)
          val _tmpPayloadBytes: ByteArray
          _tmpPayloadBytes = _stmt.getBlob(_columnIndexOfPayloadBytes)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpAcceptedAtEpochMillis: Long
          _tmpAcceptedAtEpochMillis = _stmt.getLong(_columnIndexOfAcceptedAtEpochMillis)
          _item_1 =
              MeshEnvelopeEntity(_tmpRecordId,_tmpRecordHash,_tmpPayloadHash,_tmpCanonicalVersion,_tmpProtocolMajor,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpOriginSequence,_tmpRecordTypeCode,_tmpVisibilityScopeCode,_tmpDestinationNodeId,_tmpCreatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpMaxHops,_tmpPriorityCode,_tmpPayloadEncodingCode,_tmpOriginPublicKey,_tmpPayloadBytes,_tmpSignature,_tmpAcceptedAtEpochMillis)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: it returns a Flow at once, and the query runs when the Flow is
   * collected. The query runs again, emitting a fresh list, each time Room reports a change to
   * mesh_envelopes. Rows of the given type come newest first by createdAtEpochMillis, with
   * recordId ascending as the tie-break.
   */
  public override fun observeRecentByType(recordTypeCode: String, limit: Int):
      Flow<List<MeshEnvelopeEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM mesh_envelopes
        |        WHERE recordTypeCode = ?
        |        ORDER BY createdAtEpochMillis DESC, recordId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // The table-name array tells Room which tables to watch; a query that also read another table
    // would have to list it here to react to its changes. The false argument means the query does
    // not run inside a transaction.
    return createFlow(__db, false, arrayOf("mesh_envelopes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordTypeCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "recordHash")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfCanonicalVersion: Int = getColumnIndexOrThrow(_stmt, "canonicalVersion")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfOriginIncarnationId: Int = getColumnIndexOrThrow(_stmt,
            "originIncarnationId")
        val _columnIndexOfOriginSequence: Int = getColumnIndexOrThrow(_stmt, "originSequence")
        val _columnIndexOfRecordTypeCode: Int = getColumnIndexOrThrow(_stmt, "recordTypeCode")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt,
            "visibilityScopeCode")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt,
            "destinationNodeId")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtEpochMillis")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfPriorityCode: Int = getColumnIndexOrThrow(_stmt, "priorityCode")
        val _columnIndexOfPayloadEncodingCode: Int = getColumnIndexOrThrow(_stmt,
            "payloadEncodingCode")
        val _columnIndexOfOriginPublicKey: Int = getColumnIndexOrThrow(_stmt, "originPublicKey")
        val _columnIndexOfPayloadBytes: Int = getColumnIndexOrThrow(_stmt, "payloadBytes")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfAcceptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acceptedAtEpochMillis")
        val _result: MutableList<MeshEnvelopeEntity> = mutableListOf()
        // Each emission maps every matching row, up to limit, into a new list; if no row of that
        // type exists, the Flow emits an empty list.
        while (_stmt.step()) {
          val _item: MeshEnvelopeEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpCanonicalVersion: Int
          _tmpCanonicalVersion = _stmt.getLong(_columnIndexOfCanonicalVersion).toInt()
          val _tmpProtocolMajor: Int
          _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpOriginIncarnationId: String
          _tmpOriginIncarnationId = _stmt.getText(_columnIndexOfOriginIncarnationId)
          val _tmpOriginSequence: Long
          _tmpOriginSequence = _stmt.getLong(_columnIndexOfOriginSequence)
          val _tmpRecordTypeCode: String
          _tmpRecordTypeCode = _stmt.getText(_columnIndexOfRecordTypeCode)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpPriorityCode: String
          _tmpPriorityCode = _stmt.getText(_columnIndexOfPriorityCode)
          val _tmpPayloadEncodingCode: String
          _tmpPayloadEncodingCode = _stmt.getText(_columnIndexOfPayloadEncodingCode)
          val _tmpOriginPublicKey: ByteArray
          _tmpOriginPublicKey = _stmt.getBlob(_columnIndexOfOriginPublicKey)
          val _tmpPayloadBytes: ByteArray
          _tmpPayloadBytes = _stmt.getBlob(_columnIndexOfPayloadBytes)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpAcceptedAtEpochMillis: Long
          _tmpAcceptedAtEpochMillis = _stmt.getLong(_columnIndexOfAcceptedAtEpochMillis)
          _item =
              MeshEnvelopeEntity(_tmpRecordId,_tmpRecordHash,_tmpPayloadHash,_tmpCanonicalVersion,_tmpProtocolMajor,_tmpOriginNodeId,_tmpOriginIncarnationId,_tmpOriginSequence,_tmpRecordTypeCode,_tmpVisibilityScopeCode,_tmpDestinationNodeId,_tmpCreatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpMaxHops,_tmpPriorityCode,_tmpPayloadEncodingCode,_tmpOriginPublicKey,_tmpPayloadBytes,_tmpSignature,_tmpAcceptedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in mesh_envelopes, expired or not.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM mesh_envelopes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always returns exactly one row, even for an empty table, where it is 0; the
        // else branch only covers a result with no row.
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
   * The list is empty because every column maps straight to a Kotlin String, Int, Long or
   * ByteArray, so no type converters are involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
