/*
 * Implements ObservationDao on Room's connection API for the peer_observations and
 * link_observations tables. The constructor builds one insert adapter per table. Each adapter
 * pairs an INSERT OR IGNORE statement with a bind step that copies entity fields into positional
 * parameters in column order, and the two insert methods run these adapters in a writable
 * transaction. The read methods follow one pattern: prepare the SQL, bind the arguments, find each
 * column's index by name, step through the rows into entities, and always close the statement.
 * observeCurrentPeers returns a Flow that re-runs its query when peer_observations changes, while
 * latestLinkHistory reads once.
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

/**
 * Every method gets its connections from this RoomDatabase and takes no other shared state, apart
 * from the two adapters built in init.
 */
public class ObservationDao_Impl(
  __db: RoomDatabase,
) : ObservationDao {
  private val __db: RoomDatabase

  /**
   * Reused by every insertPeerObservation call. Its statement names ten columns, so bind must fill
   * parameters 1 to 10 in exactly that order.
   */
  private val __insertAdapterOfPeerObservationEntity: EntityInsertAdapter<PeerObservationEntity>

  private val __insertAdapterOfLinkObservationEntity: EntityInsertAdapter<LinkObservationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPeerObservationEntity = object : EntityInsertAdapter<PeerObservationEntity>() {
      // OR IGNORE skips a row that conflicts with a table constraint instead of failing. Inserting
      // the same observation twice keeps the first stored row unchanged.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `peer_observations` (`observationId`,`peerNodeId`,`relationCode`,`transportCode`,`discoverySourceCode`,`protocolMajor`,`observedAtEpochMillis`,`expiresAtEpochMillis`,`signalDbm`,`signalScopeCode`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PeerObservationEntity) {
        statement.bindText(1, entity.observationId)
        statement.bindText(2, entity.peerNodeId)
        statement.bindText(3, entity.relationCode)
        statement.bindText(4, entity.transportCode)
        statement.bindText(5, entity.discoverySourceCode)
        // Each nullable field binds SQL NULL when it is absent. A present Int is widened to Long
        // because the statement binds integers through bindLong.
        val _tmpProtocolMajor: Int? = entity.protocolMajor
        if (_tmpProtocolMajor == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpProtocolMajor.toLong())
        }
        statement.bindLong(7, entity.observedAtEpochMillis)
        statement.bindLong(8, entity.expiresAtEpochMillis)
        val _tmpSignalDbm: Int? = entity.signalDbm
        if (_tmpSignalDbm == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSignalDbm.toLong())
        }
        val _tmpSignalScopeCode: String? = entity.signalScopeCode
        if (_tmpSignalScopeCode == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSignalScopeCode)
        }
      }
    }
    // Same pattern as the peer adapter, but with eleven columns. Parameter 11 carries the success
    // flag.
    this.__insertAdapterOfLinkObservationEntity = object : EntityInsertAdapter<LinkObservationEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `link_observations` (`observationId`,`fromNodeId`,`toNodeId`,`transportCode`,`observationSourceCode`,`observedAtEpochMillis`,`expiresAtEpochMillis`,`latencyMillis`,`signalDbm`,`signalScopeCode`,`success`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LinkObservationEntity) {
        statement.bindText(1, entity.observationId)
        statement.bindText(2, entity.fromNodeId)
        statement.bindText(3, entity.toNodeId)
        statement.bindText(4, entity.transportCode)
        statement.bindText(5, entity.observationSourceCode)
        statement.bindLong(6, entity.observedAtEpochMillis)
        statement.bindLong(7, entity.expiresAtEpochMillis)
        val _tmpLatencyMillis: Long? = entity.latencyMillis
        if (_tmpLatencyMillis == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLatencyMillis)
        }
        val _tmpSignalDbm: Int? = entity.signalDbm
        if (_tmpSignalDbm == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSignalDbm.toLong())
        }
        val _tmpSignalScopeCode: String? = entity.signalScopeCode
        if (_tmpSignalScopeCode == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSignalScopeCode)
        }
        // The flag is stored as an integer: true becomes 1 and false becomes 0. latestLinkHistory
        // turns it back into a Boolean by treating any nonzero value as true.
        val _tmp: Int = if (entity.success) 1 else 0
        statement.bindLong(11, _tmp.toLong())
      }
    }
  }

  /**
   * The first flag marks the call as not read-only and the second runs it in a transaction. The
   * result is the new rowid, or -1 when OR IGNORE skipped the row, so a caller can tell a
   * duplicate from a fresh insert.
   */
  public override suspend fun insertPeerObservation(observation: PeerObservationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPeerObservationEntity.insertAndReturnId(_connection, observation)
    _result
  }

  public override suspend fun insertLinkObservation(observation: LinkObservationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLinkObservationEntity.insertAndReturnId(_connection, observation)
    _result
  }

  /**
   * Emits the newest unexpired peer observations, at most limit of them. nowEpochMillis is bound
   * again on each re-run but keeps the value passed at call time, so the expiry cutoff stays fixed
   * while the Flow is collected.
   */
  public override fun observeCurrentPeers(nowEpochMillis: Long, limit: Int): Flow<List<PeerObservationEntity>> {
    // The strict > keeps a row whose expiry equals now out of the result. observationId ASC breaks
    // ties, so two rows observed at the same millisecond with ids a and b always come out as a
    // then b. Under SQLite, a limit of 0 returns an empty list and a negative limit returns every
    // row.
    val _sql: String = """
        |
        |        SELECT * FROM peer_observations
        |        WHERE expiresAtEpochMillis > ?
        |        ORDER BY observedAtEpochMillis DESC, observationId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // The table list tells Room which invalidations trigger a re-query. Writes to other tables do
    // not cause an emission.
    return createFlow(__db, false, arrayOf("peer_observations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<PeerObservationEntity> = mutableListOf()
      try {
        // Arguments must be bound in the order their placeholders appear: the cutoff first, then
        // the limit.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * gives no fixed column order, so each index is found by name once per run. A
        // missing column throws before any row is read.
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
        val _columnIndexOfRelationCode: Int = getColumnIndexOrThrow(_stmt, "relationCode")
        val _columnIndexOfTransportCode: Int = getColumnIndexOrThrow(_stmt, "transportCode")
        val _columnIndexOfDiscoverySourceCode: Int = getColumnIndexOrThrow(_stmt, "discoverySourceCode")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "observedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfSignalDbm: Int = getColumnIndexOrThrow(_stmt, "signalDbm")
        val _columnIndexOfSignalScopeCode: Int = getColumnIndexOrThrow(_stmt, "signalScopeCode")
        // step returns false after the last row, so no matching rows gives an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: PeerObservationEntity
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpPeerNodeId: String
          _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
          val _tmpRelationCode: String
          _tmpRelationCode = _stmt.getText(_columnIndexOfRelationCode)
          val _tmpTransportCode: String
          _tmpTransportCode = _stmt.getText(_columnIndexOfTransportCode)
          val _tmpDiscoverySourceCode: String
          _tmpDiscoverySourceCode = _stmt.getText(_columnIndexOfDiscoverySourceCode)
          val _tmpProtocolMajor: Int?
          if (_stmt.isNull(_columnIndexOfProtocolMajor)) {
            _tmpProtocolMajor = null
          } else {
            // The value is read as Long and narrowed to Int. Stored values outside the Int range
            // would wrap on conversion.
            _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          }
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpSignalDbm: Int?
          if (_stmt.isNull(_columnIndexOfSignalDbm)) {
            _tmpSignalDbm = null
          } else {
            _tmpSignalDbm = _stmt.getLong(_columnIndexOfSignalDbm).toInt()
          }
          val _tmpSignalScopeCode: String?
          if (_stmt.isNull(_columnIndexOfSignalScopeCode)) {
            _tmpSignalScopeCode = null
          } else {
            _tmpSignalScopeCode = _stmt.getText(_columnIndexOfSignalScopeCode)
          }
          _item = PeerObservationEntity(_tmpObservationId,_tmpPeerNodeId,_tmpRelationCode,_tmpTransportCode,_tmpDiscoverySourceCode,_tmpProtocolMajor,_tmpObservedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpSignalDbm,_tmpSignalScopeCode)
          _result.add(_item)
        }
      } finally {
        // Closing in finally frees the statement even when a column lookup or a read throws
        // part-way through.
        _stmt.close()
      }
      _result
    }
  }

  /**
   * Returns up to limit observations of the directed link from fromNodeId to toNodeId, newest
   * first. Swapping the two ids queries the reverse link.
   */
  public override suspend fun latestLinkHistory(
    fromNodeId: String,
    toNodeId: String,
    limit: Int,
  ): List<LinkObservationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM link_observations
        |        WHERE fromNodeId = ?
        |          AND toNodeId = ?
        |        ORDER BY observedAtEpochMillis DESC, observationId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Here the flags mean read-only and no transaction, unlike the inserts. The query runs once
    // per call instead of being observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<LinkObservationEntity> = mutableListOf()
      try {
        _stmt.bindText(_argIndex, fromNodeId)
        _argIndex = 2
        _stmt.bindText(_argIndex, toNodeId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfFromNodeId: Int = getColumnIndexOrThrow(_stmt, "fromNodeId")
        val _columnIndexOfToNodeId: Int = getColumnIndexOrThrow(_stmt, "toNodeId")
        val _columnIndexOfTransportCode: Int = getColumnIndexOrThrow(_stmt, "transportCode")
        val _columnIndexOfObservationSourceCode: Int = getColumnIndexOrThrow(_stmt, "observationSourceCode")
        val _columnIndexOfObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "observedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfLatencyMillis: Int = getColumnIndexOrThrow(_stmt, "latencyMillis")
        val _columnIndexOfSignalDbm: Int = getColumnIndexOrThrow(_stmt, "signalDbm")
        val _columnIndexOfSignalScopeCode: Int = getColumnIndexOrThrow(_stmt, "signalScopeCode")
        val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
        while (_stmt.step()) {
          val _item: LinkObservationEntity
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpFromNodeId: String
          _tmpFromNodeId = _stmt.getText(_columnIndexOfFromNodeId)
          val _tmpToNodeId: String
          _tmpToNodeId = _stmt.getText(_columnIndexOfToNodeId)
          val _tmpTransportCode: String
          _tmpTransportCode = _stmt.getText(_columnIndexOfTransportCode)
          val _tmpObservationSourceCode: String
          _tmpObservationSourceCode = _stmt.getText(_columnIndexOfObservationSourceCode)
          val _tmpObservedAtEpochMillis: Long
          _tmpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfObservedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpLatencyMillis: Long?
          if (_stmt.isNull(_columnIndexOfLatencyMillis)) {
            _tmpLatencyMillis = null
          } else {
            _tmpLatencyMillis = _stmt.getLong(_columnIndexOfLatencyMillis)
          }
          val _tmpSignalDbm: Int?
          if (_stmt.isNull(_columnIndexOfSignalDbm)) {
            _tmpSignalDbm = null
          } else {
            _tmpSignalDbm = _stmt.getLong(_columnIndexOfSignalDbm).toInt()
          }
          val _tmpSignalScopeCode: String?
          if (_stmt.isNull(_columnIndexOfSignalScopeCode)) {
            _tmpSignalScopeCode = null
          } else {
            _tmpSignalScopeCode = _stmt.getText(_columnIndexOfSignalScopeCode)
          }
          val _tmp: Int
          // A stored 1 gives true and a stored 0 gives false. Any other nonzero integer also gives
          // true.
          _tmp = _stmt.getLong(_columnIndexOfSuccess).toInt()
          val _tmpSuccess: Boolean
          _tmpSuccess = _tmp != 0
          _item = LinkObservationEntity(_tmpObservationId,_tmpFromNodeId,_tmpToNodeId,_tmpTransportCode,_tmpObservationSourceCode,_tmpObservedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpLatencyMillis,_tmpSignalDbm,_tmpSignalScopeCode,_tmpSuccess)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  public companion object {
    /**
     * The empty list records that no type converters are needed, because every field maps straight
     * to a text or integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
