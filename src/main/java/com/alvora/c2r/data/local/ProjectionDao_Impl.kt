/*
 * Stores and reads three kinds of projection rows (message, resource and SOS), each in its own
 * table, through one RoomDatabase. Each upsert method passes an entity to a paired adapter. The
 * adapter first runs the INSERT, and if the primary key already exists it runs the UPDATE keyed on
 * recordId instead. Both statements bind the entity's fields to numbered placeholders in the same
 * column order as their SQL. Each observe method returns a Flow that reruns its SELECT whenever
 * its table changes. The Flow rebuilds the entities by looking up each column's index by name.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ProjectionDao_Impl(
  __db: RoomDatabase,
) : ProjectionDao {
  /**
   * Every read and write runs against this database, and the observe Flows use it to detect writes
   * to their table.
   */
  private val __db: RoomDatabase

  /**
   * The message adapter pairs an INSERT with an UPDATE. Room's upsert adapter runs the UPDATE only
   * when the INSERT fails on a unique-key conflict.
   */
  private val __upsertAdapterOfMessageProjectionEntity: EntityUpsertAdapter<MessageProjectionEntity>

  private val __upsertAdapterOfResourceProjectionEntity: EntityUpsertAdapter<ResourceProjectionEntity>

  private val __upsertAdapterOfSosProjectionEntity: EntityUpsertAdapter<SosProjectionEntity>
  init {
    this.__db = __db
    // Placeholder numbers in bind must follow the column list in createQuery exactly. Reordering
    // one side without the other silently writes values into the wrong columns.
    this.__upsertAdapterOfMessageProjectionEntity = EntityUpsertAdapter<MessageProjectionEntity>(object : EntityInsertAdapter<MessageProjectionEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `message_projection` (`recordId`,`threadId`,`senderNodeId`,`destinationNodeId`,`messageKindCode`,`occurredAtEpochMillis`,`expiresAtEpochMillis`,`localOrigin`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.threadId)
        statement.bindText(3, entity.senderNodeId)
        // A null destination is bound as SQL NULL, so the column keeps the null rather than any
        // text value.
        val _tmpDestinationNodeId: String? = entity.destinationNodeId
        if (_tmpDestinationNodeId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDestinationNodeId)
        }
        statement.bindText(5, entity.messageKindCode)
        statement.bindLong(6, entity.occurredAtEpochMillis)
        val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
        if (_tmpExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpExpiresAtEpochMillis)
        }
        // SQLite has no boolean type, so localOrigin is stored as 1 or 0. observeMessages reads
        // any nonzero value back as true.
        val _tmp: Int = if (entity.localOrigin) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    , object : EntityDeleteOrUpdateAdapter<MessageProjectionEntity>() {
      // The UPDATE rewrites all eight columns and uses recordId again as a ninth parameter in the
      // WHERE clause. Setting recordId to its own value leaves the key unchanged.
      protected override fun createQuery(): String = "UPDATE `message_projection` SET `recordId` = ?,`threadId` = ?,`senderNodeId` = ?,`destinationNodeId` = ?,`messageKindCode` = ?,`occurredAtEpochMillis` = ?,`expiresAtEpochMillis` = ?,`localOrigin` = ? WHERE `recordId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.threadId)
        statement.bindText(3, entity.senderNodeId)
        val _tmpDestinationNodeId: String? = entity.destinationNodeId
        if (_tmpDestinationNodeId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDestinationNodeId)
        }
        statement.bindText(5, entity.messageKindCode)
        statement.bindLong(6, entity.occurredAtEpochMillis)
        val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
        if (_tmpExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpExpiresAtEpochMillis)
        }
        val _tmp: Int = if (entity.localOrigin) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // Position 9 feeds WHERE recordId = ?. It must carry the same recordId as position 1, or
        // the update would target another row and could collide on the key.
        statement.bindText(9, entity.recordId)
      }
    }
    )
    // The resource adapter differs from the other two because expiresAtEpochMillis is non-null
    // here and is bound straight with bindLong. Only the quantity band and location token can be
    // NULL.
    this.__upsertAdapterOfResourceProjectionEntity = EntityUpsertAdapter<ResourceProjectionEntity>(object : EntityInsertAdapter<ResourceProjectionEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `resource_projection` (`recordId`,`reporterNodeId`,`resourceTypeCode`,`quantityBandCode`,`locationScopeToken`,`observedAtEpochMillis`,`expiresAtEpochMillis`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ResourceProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.reporterNodeId)
        statement.bindText(3, entity.resourceTypeCode)
        val _tmpQuantityBandCode: String? = entity.quantityBandCode
        if (_tmpQuantityBandCode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpQuantityBandCode)
        }
        val _tmpLocationScopeToken: String? = entity.locationScopeToken
        if (_tmpLocationScopeToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocationScopeToken)
        }
        statement.bindLong(6, entity.observedAtEpochMillis)
        // Every resource row gets a concrete expiry. observeCurrentResources depends on this,
        // because its filter has no IS NULL branch.
        statement.bindLong(7, entity.expiresAtEpochMillis)
      }
    }
    , object : EntityDeleteOrUpdateAdapter<ResourceProjectionEntity>() {
      // The resource UPDATE has seven SET values, so the key for its WHERE clause goes in position
      // 8.
      protected override fun createQuery(): String = "UPDATE `resource_projection` SET `recordId` = ?,`reporterNodeId` = ?,`resourceTypeCode` = ?,`quantityBandCode` = ?,`locationScopeToken` = ?,`observedAtEpochMillis` = ?,`expiresAtEpochMillis` = ? WHERE `recordId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ResourceProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.reporterNodeId)
        statement.bindText(3, entity.resourceTypeCode)
        val _tmpQuantityBandCode: String? = entity.quantityBandCode
        if (_tmpQuantityBandCode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpQuantityBandCode)
        }
        val _tmpLocationScopeToken: String? = entity.locationScopeToken
        if (_tmpLocationScopeToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocationScopeToken)
        }
        statement.bindLong(6, entity.observedAtEpochMillis)
        statement.bindLong(7, entity.expiresAtEpochMillis)
        statement.bindText(8, entity.recordId)
      }
    }
    )
    // In the SOS adapter, urgency and state codes are required text. The location token and the
    // expiry may both be NULL.
    this.__upsertAdapterOfSosProjectionEntity = EntityUpsertAdapter<SosProjectionEntity>(object : EntityInsertAdapter<SosProjectionEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `sos_projection` (`recordId`,`originNodeId`,`urgencyCode`,`stateCode`,`locationScopeToken`,`observedAtEpochMillis`,`expiresAtEpochMillis`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SosProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.originNodeId)
        statement.bindText(3, entity.urgencyCode)
        statement.bindText(4, entity.stateCode)
        val _tmpLocationScopeToken: String? = entity.locationScopeToken
        if (_tmpLocationScopeToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocationScopeToken)
        }
        statement.bindLong(6, entity.observedAtEpochMillis)
        // A null SOS expiry is stored as NULL. observeCurrentSos treats such a row as current at
        // any time.
        val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
        if (_tmpExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpExpiresAtEpochMillis)
        }
      }
    }
    , object : EntityDeleteOrUpdateAdapter<SosProjectionEntity>() {
      protected override fun createQuery(): String = "UPDATE `sos_projection` SET `recordId` = ?,`originNodeId` = ?,`urgencyCode` = ?,`stateCode` = ?,`locationScopeToken` = ?,`observedAtEpochMillis` = ?,`expiresAtEpochMillis` = ? WHERE `recordId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SosProjectionEntity) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.originNodeId)
        statement.bindText(3, entity.urgencyCode)
        statement.bindText(4, entity.stateCode)
        val _tmpLocationScopeToken: String? = entity.locationScopeToken
        if (_tmpLocationScopeToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocationScopeToken)
        }
        statement.bindLong(6, entity.observedAtEpochMillis)
        val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
        if (_tmpExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpExpiresAtEpochMillis)
        }
        statement.bindText(8, entity.recordId)
      }
    }
    )
  }

  /**
   * The arguments to performSuspending open a writable connection inside a transaction. This lets
   * the INSERT attempt and any fallback UPDATE commit or roll back as one unit. The same holds for
   * the two upserts below.
   */
  public override suspend fun upsertMessage(projection: MessageProjectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMessageProjectionEntity.upsert(_connection, projection)
  }

  public override suspend fun upsertResource(projection: ResourceProjectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfResourceProjectionEntity.upsert(_connection, projection)
  }

  public override suspend fun upsertSos(projection: SosProjectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSosProjectionEntity.upsert(_connection, projection)
  }

  /**
   * Returns one thread's messages, newest occurredAtEpochMillis first, capped at limit rows. Ties
   * are ordered by recordId ascending so the list order stays stable. For example, ids "b" and "a"
   * both at 1000 come out as "a", "b". SQLite treats a negative LIMIT as no limit.
   */
  public override fun observeMessages(threadId: String, limit: Int): Flow<List<MessageProjectionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM message_projection
        |        WHERE threadId = ?
        |        ORDER BY occurredAtEpochMillis DESC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    // createFlow runs the block once on collection and again after each write to
    // message_projection. The false argument means the read is not wrapped in a transaction. Each
    // emission is a newly built list.
    return createFlow(__db, false, arrayOf("message_projection")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The thread id goes to placeholder 1 and the limit to placeholder 2, matching the order of
      // the question marks in the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, threadId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indexes are resolved by name because the query uses SELECT *. A renamed or missing
        // column throws here before any row is read.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfSenderNodeId: Int = getColumnIndexOrThrow(_stmt, "senderNodeId")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt, "destinationNodeId")
        val _columnIndexOfMessageKindCode: Int = getColumnIndexOrThrow(_stmt, "messageKindCode")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "occurredAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfLocalOrigin: Int = getColumnIndexOrThrow(_stmt, "localOrigin")
        val _result: MutableList<MessageProjectionEntity> = mutableListOf()
        // step() returns false once the rows run out. No matching rows yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: MessageProjectionEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpSenderNodeId: String
          _tmpSenderNodeId = _stmt.getText(_columnIndexOfSenderNodeId)
          val _tmpDestinationNodeId: String?
          if (_stmt.isNull(_columnIndexOfDestinationNodeId)) {
            _tmpDestinationNodeId = null
          } else {
            _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          }
          val _tmpMessageKindCode: String
          _tmpMessageKindCode = _stmt.getText(_columnIndexOfMessageKindCode)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtEpochMillis)) {
            _tmpExpiresAtEpochMillis = null
          } else {
            _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          }
          val _tmp: Int
          // This reverses the 1/0 encoding used in bind: any nonzero integer becomes true.
          _tmp = _stmt.getLong(_columnIndexOfLocalOrigin).toInt()
          val _tmpLocalOrigin: Boolean
          _tmpLocalOrigin = _tmp != 0
          // Arguments are passed by position, so their order must match the entity constructor's
          // parameter order.
          _item = MessageProjectionEntity(_tmpRecordId,_tmpThreadId,_tmpSenderNodeId,_tmpDestinationNodeId,_tmpMessageKindCode,_tmpOccurredAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpLocalOrigin)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only resources whose expiry is strictly after nowEpochMillis. With now = 5000, a row
   * expiring at 5000 is dropped and one expiring at 5001 is kept. now is captured when the Flow is
   * created, so later reruns still compare against that same instant.
   */
  public override fun observeCurrentResources(nowEpochMillis: Long, limit: Int): Flow<List<ResourceProjectionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM resource_projection
        |        WHERE expiresAtEpochMillis > ?
        |        ORDER BY observedAtEpochMillis DESC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    // Only writes to resource_projection trigger a rerun. Time passing alone does not re-filter
    // expired rows.
    return createFlow(__db, false, arrayOf("resource_projection")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfReporterNodeId: Int = getColumnIndexOrThrow(_stmt, "reporterNodeId")
        val _columnIndexOfResourceTypeCode: Int = getColumnIndexOrThrow(_stmt, "resourceTypeCode")
        val _columnIndexOfQuantityBandCode: Int = getColumnIndexOrThrow(_stmt, "quantityBandCode")
        val _columnIndexOfLocationScopeToken: Int = getColumnIndexOrThrow(_stmt, "locationScopeToken")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "observedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _result: MutableList<ResourceProjectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ResourceProjectionEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpReporterNodeId: String
          _tmpReporterNodeId = _stmt.getText(_columnIndexOfReporterNodeId)
          val _tmpResourceTypeCode: String
          _tmpResourceTypeCode = _stmt.getText(_columnIndexOfResourceTypeCode)
          val _tmpQuantityBandCode: String?
          if (_stmt.isNull(_columnIndexOfQuantityBandCode)) {
            _tmpQuantityBandCode = null
          } else {
            _tmpQuantityBandCode = _stmt.getText(_columnIndexOfQuantityBandCode)
          }
          val _tmpLocationScopeToken: String?
          if (_stmt.isNull(_columnIndexOfLocationScopeToken)) {
            _tmpLocationScopeToken = null
          } else {
            _tmpLocationScopeToken = _stmt.getText(_columnIndexOfLocationScopeToken)
          }
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          // Expiry is read without a NULL check because the resource adapter always binds a
          // concrete value.
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          _item = ResourceProjectionEntity(_tmpRecordId,_tmpReporterNodeId,_tmpResourceTypeCode,_tmpQuantityBandCode,_tmpLocationScopeToken,_tmpObservedAtEpochMillis,_tmpExpiresAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns SOS rows that either have no expiry or expire after nowEpochMillis, newest observation
   * first. With now = 5000, expiries NULL and 6000 are kept, while 5000 and 4000 are dropped. Ties
   * are ordered by recordId ascending, and at most limit rows are returned.
   */
  public override fun observeCurrentSos(nowEpochMillis: Long, limit: Int): Flow<List<SosProjectionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM sos_projection
        |        WHERE expiresAtEpochMillis IS NULL OR expiresAtEpochMillis > ?
        |        ORDER BY observedAtEpochMillis DESC, recordId ASC
        |        LIMIT ?
        |        
    """.trimMargin()
    // Only writes to sos_projection trigger a rerun. As with resources, nowEpochMillis stays fixed
    // for the life of the Flow.
    return createFlow(__db, false, arrayOf("sos_projection")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The IS NULL branch takes no parameter, so now is the only value in the WHERE clause and
        // uses position 1. The limit follows at position 2.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfOriginNodeId: Int = getColumnIndexOrThrow(_stmt, "originNodeId")
        val _columnIndexOfUrgencyCode: Int = getColumnIndexOrThrow(_stmt, "urgencyCode")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfLocationScopeToken: Int = getColumnIndexOrThrow(_stmt, "locationScopeToken")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "observedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _result: MutableList<SosProjectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SosProjectionEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpOriginNodeId: String
          _tmpOriginNodeId = _stmt.getText(_columnIndexOfOriginNodeId)
          val _tmpUrgencyCode: String
          _tmpUrgencyCode = _stmt.getText(_columnIndexOfUrgencyCode)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpLocationScopeToken: String?
          if (_stmt.isNull(_columnIndexOfLocationScopeToken)) {
            _tmpLocationScopeToken = null
          } else {
            _tmpLocationScopeToken = _stmt.getText(_columnIndexOfLocationScopeToken)
          }
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          // A NULL expiry is kept as null here. It is the same no-expiry case that the WHERE
          // clause accepts.
          val _tmpExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtEpochMillis)) {
            _tmpExpiresAtEpochMillis = null
          } else {
            _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          }
          _item = SosProjectionEntity(_tmpRecordId,_tmpOriginNodeId,_tmpUrgencyCode,_tmpStateCode,_tmpLocationScopeToken,_tmpObservedAtEpochMillis,_tmpExpiresAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed: every column maps to text or integer directly, and the
     * boolean is encoded inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
