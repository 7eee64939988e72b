/*
 * Stores and reads two kinds of record in a Room database: node rows in the `nodes` table and
 * public profile rows in the `public_profiles` table, both keyed by `nodeId`. The init block
 * builds one upsert adapter per table, and the two upsert methods write through them. Each adapter
 * pairs an INSERT with an UPDATE, and Room's upsert tries the insert first, then falls back to the
 * update when the insert hits a uniqueness conflict. `get` reads one node once, while
 * `observeRecent` and `observeProfile` return Flows that re-run their query whenever Room reports
 * a change to the table they watch. Every operation runs against the single `__db` given to the
 * constructor.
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

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "RemoveRedundantQualifierName", "UNCHECKED_CAST"])
public class NodeDao_Impl(
  __db: RoomDatabase,
) : NodeDao {
  /**
   * Passed to every `performSuspending` and `createFlow` call, so all reads and writes share this
   * database's connections and its change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each `upsert` call; its insert and update halves must bind
   * the same fields in the same positions as their SQL text.
   */
  private val __upsertAdapterOfNodeEntity: EntityUpsertAdapter<NodeEntity>

  private val __upsertAdapterOfPublicProfileEntity: EntityUpsertAdapter<PublicProfileEntity>
  init {
    this.__db = __db
    // Insert half of the node upsert. The placeholders are numbered 1 to 7 in the column order of
    // the query below, and `bind` must follow that order exactly.
    this.__upsertAdapterOfNodeEntity = androidx.room.EntityUpsertAdapter<com.alvora.c2r.data.local.NodeEntity>(object : EntityInsertAdapter<NodeEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `nodes` (`nodeId`,`publicKeyFingerprint`,`protocolMajor`,`capabilityBits`,`firstSeenAtEpochMillis`,`lastSeenAtEpochMillis`,`trustStateCode`) VALUES (?,?,?,?,?,?,?)"

      // `publicKeyFingerprint` and `protocolMajor` are the only nullable node fields. When they
      // are null they are bound as SQL NULL rather than skipped, so an upsert with a null value
      // clears whatever was stored.
      protected override fun bind(statement: SQLiteStatement, entity: NodeEntity) {
        statement.bindText(1, entity.nodeId)
        val _tmpPublicKeyFingerprint: String? = entity.publicKeyFingerprint
        if (_tmpPublicKeyFingerprint == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPublicKeyFingerprint)
        }
        val _tmpProtocolMajor: Int? = entity.protocolMajor
        if (_tmpProtocolMajor == null) {
          statement.bindNull(3)
        } else {
          // SQLite binds integers as 64-bit, so the Int is widened. Reading it back in `get` or
          // `observeRecent` narrows it with `toInt()`.
          statement.bindLong(3, _tmpProtocolMajor.toLong())
        }
        statement.bindLong(4, entity.capabilityBits)
        statement.bindLong(5, entity.firstSeenAtEpochMillis)
        statement.bindLong(6, entity.lastSeenAtEpochMillis)
        statement.bindText(7, entity.trustStateCode)
      }
    }, object : EntityDeleteOrUpdateAdapter<NodeEntity>() {
      // Update half, used only when the insert conflicts. It rewrites every column of the row
      // whose `nodeId` matches, so fields omitted from the entity are not preserved; the entity's
      // own values, including nulls, replace them.
      protected override fun createQuery(): String =
          "UPDATE `nodes` SET `nodeId` = ?,`publicKeyFingerprint` = ?,`protocolMajor` = ?,`capabilityBits` = ?,`firstSeenAtEpochMillis` = ?,`lastSeenAtEpochMillis` = ?,`trustStateCode` = ? WHERE `nodeId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: NodeEntity) {
        statement.bindText(1, entity.nodeId)
        val _tmpPublicKeyFingerprint: String? = entity.publicKeyFingerprint
        if (_tmpPublicKeyFingerprint == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPublicKeyFingerprint)
        }
        val _tmpProtocolMajor: Int? = entity.protocolMajor
        if (_tmpProtocolMajor == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpProtocolMajor.toLong())
        }
        statement.bindLong(4, entity.capabilityBits)
        statement.bindLong(5, entity.firstSeenAtEpochMillis)
        statement.bindLong(6, entity.lastSeenAtEpochMillis)
        statement.bindText(7, entity.trustStateCode)
        // Placeholder 8 is the WHERE key. It is bound to the same `nodeId` as placeholder 1, so
        // the update never changes a row's key. For example, upserting node "n1" sets `nodeId =
        // 'n1'` WHERE `nodeId = 'n1'`.
        statement.bindText(8, entity.nodeId)
      }
    })
    // Same insert-then-update pairing for profiles, with 8 columns. `coarseAgeBand` is the only
    // nullable profile field.
    this.__upsertAdapterOfPublicProfileEntity = androidx.room.EntityUpsertAdapter<com.alvora.c2r.data.local.PublicProfileEntity>(object : EntityInsertAdapter<PublicProfileEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `public_profiles` (`nodeId`,`nickname`,`coarseAgeBand`,`capabilityTagsCanonical`,`visibilityScopeCode`,`publishedAtEpochMillis`,`expiresAtEpochMillis`,`sourceRecordId`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PublicProfileEntity) {
        statement.bindText(1, entity.nodeId)
        statement.bindText(2, entity.nickname)
        val _tmpCoarseAgeBand: String? = entity.coarseAgeBand
        if (_tmpCoarseAgeBand == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoarseAgeBand)
        }
        statement.bindText(4, entity.capabilityTagsCanonical)
        statement.bindText(5, entity.visibilityScopeCode)
        statement.bindLong(6, entity.publishedAtEpochMillis)
        statement.bindLong(7, entity.expiresAtEpochMillis)
        statement.bindText(8, entity.sourceRecordId)
      }
    }, object : EntityDeleteOrUpdateAdapter<PublicProfileEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `public_profiles` SET `nodeId` = ?,`nickname` = ?,`coarseAgeBand` = ?,`capabilityTagsCanonical` = ?,`visibilityScopeCode` = ?,`publishedAtEpochMillis` = ?,`expiresAtEpochMillis` = ?,`sourceRecordId` = ? WHERE `nodeId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PublicProfileEntity) {
        statement.bindText(1, entity.nodeId)
        statement.bindText(2, entity.nickname)
        val _tmpCoarseAgeBand: String? = entity.coarseAgeBand
        if (_tmpCoarseAgeBand == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoarseAgeBand)
        }
        statement.bindText(4, entity.capabilityTagsCanonical)
        statement.bindText(5, entity.visibilityScopeCode)
        statement.bindLong(6, entity.publishedAtEpochMillis)
        statement.bindLong(7, entity.expiresAtEpochMillis)
        statement.bindText(8, entity.sourceRecordId)
        // Placeholder 9 is the WHERE key, bound to the same `nodeId` as placeholder 1, which keeps
        // the profile's key fixed.
        statement.bindText(9, entity.nodeId)
      }
    })
  }

  /**
   * The arguments `false, true` mean writable and inside a transaction. The insert attempt and any
   * fallback update therefore commit together, and observers of `nodes` are notified after the
   * write.
   */
  public override suspend fun upsert(node: NodeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfNodeEntity.upsert(_connection, node)
  }

  /**
   * Same writable transaction as `upsert`, but it notifies observers of `public_profiles`, which
   * is the table `observeProfile` watches.
   */
  public override suspend fun upsertProfile(profile: PublicProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPublicProfileEntity.upsert(_connection, profile)
  }

  /**
   * Returns null when no row has this `nodeId`. It runs read-only and outside a transaction
   * (`true, false`) because it makes a single SELECT.
   */
  public override suspend fun get(nodeId: String): NodeEntity? {
    val _sql: String = "SELECT * FROM nodes WHERE nodeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, nodeId)
        // Columns are found by name, not position, so the order of `SELECT *` columns does not
        // matter. If the table lacks one of these columns, this call throws before any row is
        // read.
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfPublicKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "publicKeyFingerprint")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfCapabilityBits: Int = getColumnIndexOrThrow(_stmt, "capabilityBits")
        val _columnIndexOfFirstSeenAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "firstSeenAtEpochMillis")
        val _columnIndexOfLastSeenAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastSeenAtEpochMillis")
        val _columnIndexOfTrustStateCode: Int = getColumnIndexOrThrow(_stmt, "trustStateCode")
        val _result: NodeEntity?
        if (_stmt.step()) {
          val _tmpNodeId: String
          _tmpNodeId = _stmt.getText(_columnIndexOfNodeId)
          val _tmpPublicKeyFingerprint: String?
          if (_stmt.isNull(_columnIndexOfPublicKeyFingerprint)) {
            _tmpPublicKeyFingerprint = null
          } else {
            _tmpPublicKeyFingerprint = _stmt.getText(_columnIndexOfPublicKeyFingerprint)
          }
          val _tmpProtocolMajor: Int?
          if (_stmt.isNull(_columnIndexOfProtocolMajor)) {
            _tmpProtocolMajor = null
          } else {
            // `toInt()` keeps only the low 32 bits, so a stored value outside the Int range comes
            // back changed.
            _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          }
          val _tmpCapabilityBits: Long
          _tmpCapabilityBits = _stmt.getLong(_columnIndexOfCapabilityBits)
          val _tmpFirstSeenAtEpochMillis: Long
          _tmpFirstSeenAtEpochMillis = _stmt.getLong(_columnIndexOfFirstSeenAtEpochMillis)
          val _tmpLastSeenAtEpochMillis: Long
          _tmpLastSeenAtEpochMillis = _stmt.getLong(_columnIndexOfLastSeenAtEpochMillis)
          val _tmpTrustStateCode: String
          _tmpTrustStateCode = _stmt.getText(_columnIndexOfTrustStateCode)
          _result = NodeEntity(_tmpNodeId,_tmpPublicKeyFingerprint,_tmpProtocolMajor,_tmpCapabilityBits,_tmpFirstSeenAtEpochMillis,_tmpLastSeenAtEpochMillis,_tmpTrustStateCode)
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
   * Orders newest-seen first, and `nodeId` breaks ties so rows with equal timestamps keep a stable
   * order. For example, with limit 3 and nodes A=100, B=200, C=200, D=50 by
   * `lastSeenAtEpochMillis`, the result is B, C, A.
   */
  public override fun observeRecent(limit: Int): Flow<List<NodeEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM nodes
        |        ORDER BY lastSeenAtEpochMillis DESC, nodeId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // The block re-runs each time Room invalidates `nodes`, for example after `upsert`, and each
    // run emits a freshly built list. The `false` argument means the query is not wrapped in a
    // transaction.
    return createFlow(__db, false, arrayOf("nodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A limit of zero yields an empty list. Under SQLite rules, a negative limit means no
        // upper bound, so every node is returned.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfPublicKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "publicKeyFingerprint")
        val _columnIndexOfProtocolMajor: Int = getColumnIndexOrThrow(_stmt, "protocolMajor")
        val _columnIndexOfCapabilityBits: Int = getColumnIndexOrThrow(_stmt, "capabilityBits")
        val _columnIndexOfFirstSeenAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "firstSeenAtEpochMillis")
        val _columnIndexOfLastSeenAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastSeenAtEpochMillis")
        val _columnIndexOfTrustStateCode: Int = getColumnIndexOrThrow(_stmt, "trustStateCode")
        // Stays empty when no row matches, so the Flow emits an empty list rather than null.
        val _result: MutableList<NodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NodeEntity
          val _tmpNodeId: String
          _tmpNodeId = _stmt.getText(_columnIndexOfNodeId)
          val _tmpPublicKeyFingerprint: String?
          if (_stmt.isNull(_columnIndexOfPublicKeyFingerprint)) {
            _tmpPublicKeyFingerprint = null
          } else {
            _tmpPublicKeyFingerprint = _stmt.getText(_columnIndexOfPublicKeyFingerprint)
          }
          val _tmpProtocolMajor: Int?
          if (_stmt.isNull(_columnIndexOfProtocolMajor)) {
            _tmpProtocolMajor = null
          } else {
            _tmpProtocolMajor = _stmt.getLong(_columnIndexOfProtocolMajor).toInt()
          }
          val _tmpCapabilityBits: Long
          _tmpCapabilityBits = _stmt.getLong(_columnIndexOfCapabilityBits)
          val _tmpFirstSeenAtEpochMillis: Long
          _tmpFirstSeenAtEpochMillis = _stmt.getLong(_columnIndexOfFirstSeenAtEpochMillis)
          val _tmpLastSeenAtEpochMillis: Long
          _tmpLastSeenAtEpochMillis = _stmt.getLong(_columnIndexOfLastSeenAtEpochMillis)
          val _tmpTrustStateCode: String
          _tmpTrustStateCode = _stmt.getText(_columnIndexOfTrustStateCode)
          _item = NodeEntity(_tmpNodeId,_tmpPublicKeyFingerprint,_tmpProtocolMajor,_tmpCapabilityBits,_tmpFirstSeenAtEpochMillis,_tmpLastSeenAtEpochMillis,_tmpTrustStateCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no profile exists for `nodeId`. It re-queries whenever any row of
   * `public_profiles` changes, so writes for other nodes can also trigger an emission of the same
   * value.
   */
  public override fun observeProfile(nodeId: String): Flow<PublicProfileEntity?> {
    val _sql: String = "SELECT * FROM public_profiles WHERE nodeId = ?"
    return createFlow(__db, false, arrayOf("public_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, nodeId)
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfCoarseAgeBand: Int = getColumnIndexOrThrow(_stmt, "coarseAgeBand")
        val _columnIndexOfCapabilityTagsCanonical: Int = getColumnIndexOrThrow(_stmt, "capabilityTagsCanonical")
        val _columnIndexOfVisibilityScopeCode: Int = getColumnIndexOrThrow(_stmt, "visibilityScopeCode")
        val _columnIndexOfPublishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "publishedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "sourceRecordId")
        val _result: PublicProfileEntity?
        if (_stmt.step()) {
          val _tmpNodeId: String
          _tmpNodeId = _stmt.getText(_columnIndexOfNodeId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpCoarseAgeBand: String?
          if (_stmt.isNull(_columnIndexOfCoarseAgeBand)) {
            _tmpCoarseAgeBand = null
          } else {
            _tmpCoarseAgeBand = _stmt.getText(_columnIndexOfCoarseAgeBand)
          }
          val _tmpCapabilityTagsCanonical: String
          _tmpCapabilityTagsCanonical = _stmt.getText(_columnIndexOfCapabilityTagsCanonical)
          val _tmpVisibilityScopeCode: String
          _tmpVisibilityScopeCode = _stmt.getText(_columnIndexOfVisibilityScopeCode)
          val _tmpPublishedAtEpochMillis: Long
          _tmpPublishedAtEpochMillis = _stmt.getLong(_columnIndexOfPublishedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpSourceRecordId: String
          _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          _result = PublicProfileEntity(_tmpNodeId,_tmpNickname,_tmpCoarseAgeBand,_tmpCapabilityTagsCanonical,_tmpVisibilityScopeCode,_tmpPublishedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpSourceRecordId)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in `finally`, so the prepared statement is released even if
        // `getColumnIndexOrThrow` or a read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a Kotlin String, Int or Long, so no type
     * converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
