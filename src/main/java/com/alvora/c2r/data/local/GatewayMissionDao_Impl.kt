/*
 * Stores and reads mission revisions and gateway state in two SQLite tables through Room,
 * implementing GatewayMissionDao over one RoomDatabase. Writes go through two adapters built once
 * in init. Mission revisions are inserted with conflicts ignored. Gateway rows are upserted,
 * falling back to an UPDATE keyed on gatewayNodeId. Reads either run once inside performSuspending
 * or become Flows via createFlow, which re-run their SELECT whenever the named table changes.
 * Every read binds its parameters in placeholder order, resolves column indexes by name, steps
 * through the rows, maps each row to an entity field by field, and closes the statement in a
 * finally block.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences compiler warnings that the mapping code below would otherwise raise; it has no effect
 * at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class GatewayMissionDao_Impl(
  __db: RoomDatabase,
) : GatewayMissionDao {
  /**
   * The database passed to every performSuspending and createFlow call; it supplies the
   * connections and the table invalidation that drives the Flows.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertMissionRevision call; its SQL text comes from
   * createQuery and its values from bind.
   */
  private val __insertAdapterOfMissionRevisionEntity: EntityInsertAdapter<MissionRevisionEntity>

  /**
   * Pairs an insert adapter with an update adapter, so upsertGatewayState can write a gateway row
   * whether or not a row with the same gatewayNodeId already exists.
   */
  private val __upsertAdapterOfGatewayStateEntity: EntityUpsertAdapter<GatewayStateEntity>
  /**
   * Both adapters only hold SQL text and bind logic; no statement is prepared here, because each
   * adapter receives its connection when it is used.
   */
  init {
    this.__db = __db
    // INSERT OR IGNORE means a row that would break a uniqueness constraint on mission_revisions
    // is dropped silently and the stored row stays as it was, so a stored revision is never
    // overwritten through this adapter.
    this.__insertAdapterOfMissionRevisionEntity = object : EntityInsertAdapter<MissionRevisionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `mission_revisions` (`missionId`,`revision`,`assignmentId`,`targetNodeId`,`revisionHash`,`previousRevisionHash`,`issuedByNodeId`,`issuedAtEpochMillis`,`expiresAtEpochMillis`,`sealedCommandPayload`,`commandSignature`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery exactly; adding or
      // reordering a column needs the same change in both places, or values land in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: MissionRevisionEntity) {
        statement.bindText(1, entity.missionId)
        statement.bindLong(2, entity.revision)
        statement.bindText(3, entity.assignmentId)
        statement.bindText(4, entity.targetNodeId)
        statement.bindText(5, entity.revisionHash)
        // previousRevisionHash is the only nullable column in this table; when absent it is bound
        // as SQL NULL rather than as text, so a missing hash never equals any stored string.
        val _tmpPreviousRevisionHash: String? = entity.previousRevisionHash
        if (_tmpPreviousRevisionHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPreviousRevisionHash)
        }
        statement.bindText(7, entity.issuedByNodeId)
        statement.bindLong(8, entity.issuedAtEpochMillis)
        statement.bindLong(9, entity.expiresAtEpochMillis)
        // The payload and signature are stored as raw byte blobs with no conversion in either
        // direction.
        statement.bindBlob(10, entity.sealedCommandPayload)
        statement.bindBlob(11, entity.commandSignature)
      }
    }
    // EntityUpsertAdapter runs the insert first and, when it fails on a primary-key or unique
    // constraint, runs the update instead; any other error is passed on to the caller.
    this.__upsertAdapterOfGatewayStateEntity = EntityUpsertAdapter<GatewayStateEntity>(object :
        EntityInsertAdapter<GatewayStateEntity>() {
      // A plain INSERT, not INSERT OR IGNORE, so a duplicate gatewayNodeId raises the constraint
      // error that the upsert adapter relies on to switch to the update.
      protected override fun createQuery(): String =
          "INSERT INTO `gateway_state` (`gatewayNodeId`,`capable`,`active`,`validatedNetworkObservedAtEpochMillis`,`authenticatedSessionObservedAtEpochMillis`,`leaseEvidenceHash`,`leaseExpiresAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GatewayStateEntity) {
        statement.bindText(1, entity.gatewayNodeId)
        // SQLite has no boolean type, so flags are stored as 1 or 0; the queries below filter on
        // capable = 1 and active = 1, which depends on this encoding.
        val _tmp: Int = if (entity.capable) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.active) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        // The two observation timestamps and both lease fields may be absent; each is bound as
        // NULL when missing, which is what the IS NOT NULL tests in observeW0Gateways check for.
        val _tmpValidatedNetworkObservedAtEpochMillis: Long? =
            entity.validatedNetworkObservedAtEpochMillis
        if (_tmpValidatedNetworkObservedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpValidatedNetworkObservedAtEpochMillis)
        }
        val _tmpAuthenticatedSessionObservedAtEpochMillis: Long? =
            entity.authenticatedSessionObservedAtEpochMillis
        if (_tmpAuthenticatedSessionObservedAtEpochMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpAuthenticatedSessionObservedAtEpochMillis)
        }
        val _tmpLeaseEvidenceHash: String? = entity.leaseEvidenceHash
        if (_tmpLeaseEvidenceHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLeaseEvidenceHash)
        }
        val _tmpLeaseExpiresAtEpochMillis: Long? = entity.leaseExpiresAtEpochMillis
        if (_tmpLeaseExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLeaseExpiresAtEpochMillis)
        }
        statement.bindLong(8, entity.updatedAtEpochMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<GatewayStateEntity>() {
      // Every column is rewritten from the entity, including the key itself. The WHERE clause
      // picks the existing row by the same gatewayNodeId, so the key value never changes through
      // this update.
      protected override fun createQuery(): String =
          "UPDATE `gateway_state` SET `gatewayNodeId` = ?,`capable` = ?,`active` = ?,`validatedNetworkObservedAtEpochMillis` = ?,`authenticatedSessionObservedAtEpochMillis` = ?,`leaseEvidenceHash` = ?,`leaseExpiresAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `gatewayNodeId` = ?"

      // Placeholders 1 to 8 follow the SET list in the same order as the insert adapter's bind;
      // placeholder 9 is the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: GatewayStateEntity) {
        statement.bindText(1, entity.gatewayNodeId)
        val _tmp: Int = if (entity.capable) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.active) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmpValidatedNetworkObservedAtEpochMillis: Long? =
            entity.validatedNetworkObservedAtEpochMillis
        if (_tmpValidatedNetworkObservedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpValidatedNetworkObservedAtEpochMillis)
        }
        val _tmpAuthenticatedSessionObservedAtEpochMillis: Long? =
            entity.authenticatedSessionObservedAtEpochMillis
        if (_tmpAuthenticatedSessionObservedAtEpochMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpAuthenticatedSessionObservedAtEpochMillis)
        }
        val _tmpLeaseEvidenceHash: String? = entity.leaseEvidenceHash
        if (_tmpLeaseEvidenceHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLeaseEvidenceHash)
        }
        val _tmpLeaseExpiresAtEpochMillis: Long? = entity.leaseExpiresAtEpochMillis
        if (_tmpLeaseExpiresAtEpochMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLeaseExpiresAtEpochMillis)
        }
        statement.bindLong(8, entity.updatedAtEpochMillis)
        // Binds the key again for the WHERE clause; left unbound, the placeholder would be NULL,
        // and gatewayNodeId = NULL matches no row.
        statement.bindText(9, entity.gatewayNodeId)
      }
    })
  }

  /**
   * Runs as a writable call inside a transaction (the false and true flags) and suspends until it
   * finishes; the Long is the row id that Room's insert adapter reports after the INSERT OR
   * IGNORE.
   */
  public override suspend fun insertMissionRevision(revision: MissionRevisionEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMissionRevisionEntity.insertAndReturnId(_connection, revision)
  }

  /**
   * Writable and transactional, so the insert attempt and any fallback update commit together as
   * one unit.
   */
  public override suspend fun upsertGatewayState(state: GatewayStateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGatewayStateEntity.upsert(_connection, state)
  }

  /**
   * Emits the newest capable gateways: rows with capable = 1, most recently updated first, with
   * gatewayNodeId ascending as a tie-breaker so equal timestamps keep a stable order. For example,
   * rows a and b both at updatedAt 500 and c at 700 come out as c, a, b.
   */
  public override fun observeCapableGateways(limit: Int): Flow<List<GatewayStateEntity>> {
    // trimMargin strips everything up to and including each leading | so the SQL keeps its line
    // breaks without the source indentation.
    val _sql: String = """
        |
        |        SELECT * FROM gateway_state
        |        WHERE capable = 1
        |        ORDER BY updatedAtEpochMillis DESC, gatewayNodeId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // createFlow re-runs this block each time gateway_state is invalidated, so any insert, upsert
    // or update of that table gives every collector a freshly read list; a query reading another
    // table would need that table listed here too.
    return createFlow(__db, false, arrayOf("gateway_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is widened to Long for binding; SQLite returns no rows for a limit of 0 and treats
        // a negative limit as no limit at all.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name once per run, before the row loop; getColumnIndexOrThrow fails
        // the whole query if a column is missing from the SELECT * result.
        val _columnIndexOfGatewayNodeId: Int = getColumnIndexOrThrow(_stmt, "gatewayNodeId")
        val _columnIndexOfCapable: Int = getColumnIndexOrThrow(_stmt, "capable")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfValidatedNetworkObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "validatedNetworkObservedAtEpochMillis")
        val _columnIndexOfAuthenticatedSessionObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "authenticatedSessionObservedAtEpochMillis")
        val _columnIndexOfLeaseEvidenceHash: Int = getColumnIndexOrThrow(_stmt, "leaseEvidenceHash")
        val _columnIndexOfLeaseExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "leaseExpiresAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // A new list is built on every run, so each emission is a separate list object.
        val _result: MutableList<GatewayStateEntity> = mutableListOf()
        // step advances one row at a time and returns false after the last one, so no matching
        // rows yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: GatewayStateEntity
          val _tmpGatewayNodeId: String
          _tmpGatewayNodeId = _stmt.getText(_columnIndexOfGatewayNodeId)
          val _tmpCapable: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 maps back to true and 0 to false,
          // matching how bind wrote them.
          _tmp = _stmt.getLong(_columnIndexOfCapable).toInt()
          _tmpCapable = _tmp != 0
          val _tmpActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_1 != 0
          // Nullable columns are checked with isNull before reading, because getLong turns NULL
          // into 0 and a missing timestamp would otherwise look like the epoch.
          val _tmpValidatedNetworkObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfValidatedNetworkObservedAtEpochMillis)) {
            _tmpValidatedNetworkObservedAtEpochMillis = null
          } else {
            _tmpValidatedNetworkObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfValidatedNetworkObservedAtEpochMillis)
          }
          val _tmpAuthenticatedSessionObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)) {
            _tmpAuthenticatedSessionObservedAtEpochMillis = null
          } else {
            _tmpAuthenticatedSessionObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)
          }
          val _tmpLeaseEvidenceHash: String?
          if (_stmt.isNull(_columnIndexOfLeaseEvidenceHash)) {
            _tmpLeaseEvidenceHash = null
          } else {
            _tmpLeaseEvidenceHash = _stmt.getText(_columnIndexOfLeaseEvidenceHash)
          }
          val _tmpLeaseExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMillis)) {
            _tmpLeaseExpiresAtEpochMillis = null
          } else {
            _tmpLeaseExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMillis)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Arguments are passed by position, so their order must match the GatewayStateEntity
          // constructor parameters.
          _item = GatewayStateEntity(_tmpGatewayNodeId, _tmpCapable, _tmpActive,
              _tmpValidatedNetworkObservedAtEpochMillis,
              _tmpAuthenticatedSessionObservedAtEpochMillis, _tmpLeaseEvidenceHash,
              _tmpLeaseExpiresAtEpochMillis, _tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if mapping throws, so a failed read does not leave it open
        // on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as observeCapableGateways but filtered on active = 1 instead; capable is not
   * checked, so a row with capable false can appear here.
   */
  public override fun observeGatewayActive(limit: Int): Flow<List<GatewayStateEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM gateway_state
        |        WHERE active = 1
        |        ORDER BY updatedAtEpochMillis DESC, gatewayNodeId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Also tied to gateway_state, so it re-emits on the same writes as the capable list.
    return createFlow(__db, false, arrayOf("gateway_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfGatewayNodeId: Int = getColumnIndexOrThrow(_stmt, "gatewayNodeId")
        val _columnIndexOfCapable: Int = getColumnIndexOrThrow(_stmt, "capable")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfValidatedNetworkObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "validatedNetworkObservedAtEpochMillis")
        val _columnIndexOfAuthenticatedSessionObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "authenticatedSessionObservedAtEpochMillis")
        val _columnIndexOfLeaseEvidenceHash: Int = getColumnIndexOrThrow(_stmt, "leaseEvidenceHash")
        val _columnIndexOfLeaseExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "leaseExpiresAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<GatewayStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GatewayStateEntity
          val _tmpGatewayNodeId: String
          _tmpGatewayNodeId = _stmt.getText(_columnIndexOfGatewayNodeId)
          val _tmpCapable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCapable).toInt()
          _tmpCapable = _tmp != 0
          val _tmpActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_1 != 0
          val _tmpValidatedNetworkObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfValidatedNetworkObservedAtEpochMillis)) {
            _tmpValidatedNetworkObservedAtEpochMillis = null
          } else {
            _tmpValidatedNetworkObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfValidatedNetworkObservedAtEpochMillis)
          }
          val _tmpAuthenticatedSessionObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)) {
            _tmpAuthenticatedSessionObservedAtEpochMillis = null
          } else {
            _tmpAuthenticatedSessionObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)
          }
          val _tmpLeaseEvidenceHash: String?
          if (_stmt.isNull(_columnIndexOfLeaseEvidenceHash)) {
            _tmpLeaseEvidenceHash = null
          } else {
            _tmpLeaseEvidenceHash = _stmt.getText(_columnIndexOfLeaseEvidenceHash)
          }
          val _tmpLeaseExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMillis)) {
            _tmpLeaseExpiresAtEpochMillis = null
          } else {
            _tmpLeaseExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMillis)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = GatewayStateEntity(_tmpGatewayNodeId, _tmpCapable, _tmpActive,
              _tmpValidatedNetworkObservedAtEpochMillis,
              _tmpAuthenticatedSessionObservedAtEpochMillis, _tmpLeaseEvidenceHash,
              _tmpLeaseExpiresAtEpochMillis, _tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows the active gateways to those holding a lease that is still running at nowEpochMillis:
   * the lease hash and expiry must both be present and the expiry strictly later than now. With
   * now = 1000, a lease expiring at 1001 is kept and one expiring at 1000 is dropped.
   */
  public override fun observeW0Gateways(nowEpochMillis: Long, limit: Int):
      Flow<List<GatewayStateEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM gateway_state
        |        WHERE active = 1
        |          AND leaseEvidenceHash IS NOT NULL
        |          AND leaseExpiresAtEpochMillis IS NOT NULL
        |          AND leaseExpiresAtEpochMillis > ?
        |        ORDER BY updatedAtEpochMillis DESC, gatewayNodeId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // nowEpochMillis is captured when the Flow is created, and every later re-run after a table
    // change reuses it. A lease that lapses with no write to gateway_state therefore stays in the
    // list until the caller builds a new Flow with a fresh time.
    return createFlow(__db, false, arrayOf("gateway_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in SQL order: the expiry cutoff first, then the limit.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfGatewayNodeId: Int = getColumnIndexOrThrow(_stmt, "gatewayNodeId")
        val _columnIndexOfCapable: Int = getColumnIndexOrThrow(_stmt, "capable")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfValidatedNetworkObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "validatedNetworkObservedAtEpochMillis")
        val _columnIndexOfAuthenticatedSessionObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "authenticatedSessionObservedAtEpochMillis")
        val _columnIndexOfLeaseEvidenceHash: Int = getColumnIndexOrThrow(_stmt, "leaseEvidenceHash")
        val _columnIndexOfLeaseExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "leaseExpiresAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<GatewayStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GatewayStateEntity
          val _tmpGatewayNodeId: String
          _tmpGatewayNodeId = _stmt.getText(_columnIndexOfGatewayNodeId)
          val _tmpCapable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCapable).toInt()
          _tmpCapable = _tmp != 0
          val _tmpActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_1 != 0
          val _tmpValidatedNetworkObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfValidatedNetworkObservedAtEpochMillis)) {
            _tmpValidatedNetworkObservedAtEpochMillis = null
          } else {
            _tmpValidatedNetworkObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfValidatedNetworkObservedAtEpochMillis)
          }
          val _tmpAuthenticatedSessionObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)) {
            _tmpAuthenticatedSessionObservedAtEpochMillis = null
          } else {
            _tmpAuthenticatedSessionObservedAtEpochMillis =
                _stmt.getLong(_columnIndexOfAuthenticatedSessionObservedAtEpochMillis)
          }
          val _tmpLeaseEvidenceHash: String?
          if (_stmt.isNull(_columnIndexOfLeaseEvidenceHash)) {
            _tmpLeaseEvidenceHash = null
          } else {
            _tmpLeaseEvidenceHash = _stmt.getText(_columnIndexOfLeaseEvidenceHash)
          }
          val _tmpLeaseExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMillis)) {
            _tmpLeaseExpiresAtEpochMillis = null
          } else {
            _tmpLeaseExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMillis)
          }
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = GatewayStateEntity(_tmpGatewayNodeId, _tmpCapable, _tmpActive,
              _tmpValidatedNetworkObservedAtEpochMillis,
              _tmpAuthenticatedSessionObservedAtEpochMillis, _tmpLeaseEvidenceHash,
              _tmpLeaseExpiresAtEpochMillis, _tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads once, read-only and outside a transaction (the true and false flags), the single row
   * with the highest revision for missionId, and returns null when the mission has no rows. With
   * revisions 1, 2 and 3 stored, revision 3 is returned.
   */
  public override suspend fun latestMissionRevision(missionId: String): MissionRevisionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM mission_revisions
        |        WHERE missionId = ?
        |        ORDER BY revision DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, missionId)
        // Indexes are resolved by name, so the table's physical column order does not matter; a
        // renamed column fails here before any row is read.
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignmentId")
        val _columnIndexOfTargetNodeId: Int = getColumnIndexOrThrow(_stmt, "targetNodeId")
        val _columnIndexOfRevisionHash: Int = getColumnIndexOrThrow(_stmt, "revisionHash")
        val _columnIndexOfPreviousRevisionHash: Int =
            getColumnIndexOrThrow(_stmt, "previousRevisionHash")
        val _columnIndexOfIssuedByNodeId: Int = getColumnIndexOrThrow(_stmt, "issuedByNodeId")
        val _columnIndexOfIssuedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "issuedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfSealedCommandPayload: Int =
            getColumnIndexOrThrow(_stmt, "sealedCommandPayload")
        val _columnIndexOfCommandSignature: Int = getColumnIndexOrThrow(_stmt, "commandSignature")
        // Only the first row is stepped; LIMIT 1 already keeps the result to at most one row.
        val _result: MissionRevisionEntity?
        if (_stmt.step()) {
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpTargetNodeId: String
          _tmpTargetNodeId = _stmt.getText(_columnIndexOfTargetNodeId)
          val _tmpRevisionHash: String
          _tmpRevisionHash = _stmt.getText(_columnIndexOfRevisionHash)
          val _tmpPreviousRevisionHash: String?
          if (_stmt.isNull(_columnIndexOfPreviousRevisionHash)) {
            _tmpPreviousRevisionHash = null
          } else {
            _tmpPreviousRevisionHash = _stmt.getText(_columnIndexOfPreviousRevisionHash)
          }
          val _tmpIssuedByNodeId: String
          _tmpIssuedByNodeId = _stmt.getText(_columnIndexOfIssuedByNodeId)
          val _tmpIssuedAtEpochMillis: Long
          _tmpIssuedAtEpochMillis = _stmt.getLong(_columnIndexOfIssuedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          // Blob columns are read back as ByteArray with no conversion, the reverse of bindBlob in
          // the insert adapter.
          val _tmpSealedCommandPayload: ByteArray
          _tmpSealedCommandPayload = _stmt.getBlob(_columnIndexOfSealedCommandPayload)
          val _tmpCommandSignature: ByteArray
          _tmpCommandSignature = _stmt.getBlob(_columnIndexOfCommandSignature)
          _result =
              MissionRevisionEntity(_tmpMissionId, _tmpRevision, _tmpAssignmentId, _tmpTargetNodeId,
                  _tmpRevisionHash, _tmpPreviousRevisionHash, _tmpIssuedByNodeId,
                  _tmpIssuedAtEpochMillis, _tmpExpiresAtEpochMillis, _tmpSealedCommandPayload,
                  _tmpCommandSignature)
        } else {
          // No matching row gives null instead of an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits unexpired revisions addressed to targetNodeId. Every revision row counts, not only the
   * newest per mission, so several revisions of one mission each take a slot under the limit. Rows
   * are ordered newest issuedAt first, then by missionId ascending, then by highest revision first
   * within ties.
   */
  public override
      fun observeActiveMissions(targetNodeId: String, nowEpochMillis: Long, limit: Int):
      Flow<List<MissionRevisionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM mission_revisions
        |        WHERE targetNodeId = ?
        |          AND expiresAtEpochMillis > ?
        |        ORDER BY issuedAtEpochMillis DESC, missionId ASC, revision DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Keyed to mission_revisions only, so writes to gateway_state do not re-run this query; the
    // nowEpochMillis bound below stays fixed across re-runs, as in observeW0Gateways.
    return createFlow(__db, false, arrayOf("mission_revisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding order follows the placeholders: target node, expiry cutoff, then limit.
        _stmt.bindText(_argIndex, targetNodeId)
        _argIndex = 2
        // The comparison is strictly greater, so a revision whose expiresAtEpochMillis equals
        // nowEpochMillis is already excluded.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignmentId")
        val _columnIndexOfTargetNodeId: Int = getColumnIndexOrThrow(_stmt, "targetNodeId")
        val _columnIndexOfRevisionHash: Int = getColumnIndexOrThrow(_stmt, "revisionHash")
        val _columnIndexOfPreviousRevisionHash: Int =
            getColumnIndexOrThrow(_stmt, "previousRevisionHash")
        val _columnIndexOfIssuedByNodeId: Int = getColumnIndexOrThrow(_stmt, "issuedByNodeId")
        val _columnIndexOfIssuedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "issuedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfSealedCommandPayload: Int =
            getColumnIndexOrThrow(_stmt, "sealedCommandPayload")
        val _columnIndexOfCommandSignature: Int = getColumnIndexOrThrow(_stmt, "commandSignature")
        // Column indexes above are shared by every row; only the entity values change per step.
        val _result: MutableList<MissionRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MissionRevisionEntity
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpTargetNodeId: String
          _tmpTargetNodeId = _stmt.getText(_columnIndexOfTargetNodeId)
          val _tmpRevisionHash: String
          _tmpRevisionHash = _stmt.getText(_columnIndexOfRevisionHash)
          val _tmpPreviousRevisionHash: String?
          if (_stmt.isNull(_columnIndexOfPreviousRevisionHash)) {
            _tmpPreviousRevisionHash = null
          } else {
            _tmpPreviousRevisionHash = _stmt.getText(_columnIndexOfPreviousRevisionHash)
          }
          val _tmpIssuedByNodeId: String
          _tmpIssuedByNodeId = _stmt.getText(_columnIndexOfIssuedByNodeId)
          val _tmpIssuedAtEpochMillis: Long
          _tmpIssuedAtEpochMillis = _stmt.getLong(_columnIndexOfIssuedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpSealedCommandPayload: ByteArray
          _tmpSealedCommandPayload = _stmt.getBlob(_columnIndexOfSealedCommandPayload)
          val _tmpCommandSignature: ByteArray
          _tmpCommandSignature = _stmt.getBlob(_columnIndexOfCommandSignature)
          // Arguments are passed by position, so their order must match the MissionRevisionEntity
          // constructor, with the nullable previousRevisionHash sixth.
          _item = MissionRevisionEntity(_tmpMissionId, _tmpRevision, _tmpAssignmentId,
              _tmpTargetNodeId, _tmpRevisionHash, _tmpPreviousRevisionHash, _tmpIssuedByNodeId,
              _tmpIssuedAtEpochMillis, _tmpExpiresAtEpochMillis, _tmpSealedCommandPayload,
              _tmpCommandSignature)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this DAO needs. The list is empty because every column maps to a
   * built-in SQLite type (text, integer or blob), with booleans kept as 0 or 1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
