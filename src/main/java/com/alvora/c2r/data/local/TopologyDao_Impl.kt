/*
 * Persists network topology edges and route candidates in Room and exposes live, filtered views of
 * them. Each write goes through an upsert adapter, which first runs a plain INSERT and, if that
 * hits a unique-key conflict, falls back to an UPDATE of the existing row. Reads are Flows built
 * by createFlow, which re-run their query whenever the named table is invalidated. The row is
 * rebuilt by positional constructor calls, so column reads and constructor argument order must
 * stay in step with the entity classes.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TopologyDao_Impl(
  __db: RoomDatabase,
) : TopologyDao {
  /**
   * Database handle shared by both upsert adapters and both observing queries. Every statement
   * runs on connections obtained through it.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an INSERT adapter with an UPDATE adapter. An edge's identity is the (fromNodeId,
   * toNodeId) pair, as the UPDATE's WHERE clause shows.
   */
  private val __upsertAdapterOfTopologyEdgeEntity: EntityUpsertAdapter<TopologyEdgeEntity>

  /**
   * Route candidates are identified by routeId alone, so two routes to the same destination need
   * distinct ids or one overwrites the other.
   */
  private val __upsertAdapterOfRouteCandidateEntity: EntityUpsertAdapter<RouteCandidateEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfTopologyEdgeEntity = EntityUpsertAdapter<TopologyEdgeEntity>(object :
        EntityInsertAdapter<TopologyEdgeEntity>() {
      // The INSERT has no conflict clause, so a duplicate key raises a constraint error. The
      // upsert adapter relies on that error to switch to the update path below.
      protected override fun createQuery(): String =
          "INSERT INTO `topology_edges` (`fromNodeId`,`toNodeId`,`transportCode`,`evidenceScopeCode`,`confidencePermille`,`firstObservedAtEpochMillis`,`lastObservedAtEpochMillis`,`expiresAtEpochMillis`,`lastSignalDbm`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TopologyEdgeEntity) {
        statement.bindText(1, entity.fromNodeId)
        statement.bindText(2, entity.toNodeId)
        statement.bindText(3, entity.transportCode)
        statement.bindText(4, entity.evidenceScopeCode)
        statement.bindLong(5, entity.confidencePermille.toLong())
        statement.bindLong(6, entity.firstObservedAtEpochMillis)
        statement.bindLong(7, entity.lastObservedAtEpochMillis)
        statement.bindLong(8, entity.expiresAtEpochMillis)
        // Signal strength is optional, and null is stored as SQL NULL rather than a sentinel
        // number. The read path in observeCurrentEdges maps NULL back to null.
        val _tmpLastSignalDbm: Int? = entity.lastSignalDbm
        if (_tmpLastSignalDbm == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastSignalDbm.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TopologyEdgeEntity>() {
      // Rewrites every column of the matched row, including both key columns. The new key values
      // equal the WHERE values, so the row keeps its identity.
      protected override fun createQuery(): String =
          "UPDATE `topology_edges` SET `fromNodeId` = ?,`toNodeId` = ?,`transportCode` = ?,`evidenceScopeCode` = ?,`confidencePermille` = ?,`firstObservedAtEpochMillis` = ?,`lastObservedAtEpochMillis` = ?,`expiresAtEpochMillis` = ?,`lastSignalDbm` = ? WHERE `fromNodeId` = ? AND `toNodeId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TopologyEdgeEntity) {
        statement.bindText(1, entity.fromNodeId)
        statement.bindText(2, entity.toNodeId)
        statement.bindText(3, entity.transportCode)
        statement.bindText(4, entity.evidenceScopeCode)
        statement.bindLong(5, entity.confidencePermille.toLong())
        statement.bindLong(6, entity.firstObservedAtEpochMillis)
        statement.bindLong(7, entity.lastObservedAtEpochMillis)
        statement.bindLong(8, entity.expiresAtEpochMillis)
        val _tmpLastSignalDbm: Int? = entity.lastSignalDbm
        if (_tmpLastSignalDbm == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastSignalDbm.toLong())
        }
        // Parameters 10 and 11 feed the WHERE clause. They reuse the entity's own key, so the
        // update only ever targets the row the failed insert collided with.
        statement.bindText(10, entity.fromNodeId)
        statement.bindText(11, entity.toNodeId)
      }
    })
    this.__upsertAdapterOfRouteCandidateEntity = EntityUpsertAdapter<RouteCandidateEntity>(object :
        EntityInsertAdapter<RouteCandidateEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `route_candidates` (`routeId`,`destinationNodeId`,`nextHopNodeId`,`hopCount`,`confidencePermille`,`sourceCode`,`selected`,`lastVerifiedAtEpochMillis`,`expiresAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RouteCandidateEntity) {
        statement.bindText(1, entity.routeId)
        statement.bindText(2, entity.destinationNodeId)
        statement.bindText(3, entity.nextHopNodeId)
        statement.bindLong(4, entity.hopCount.toLong())
        statement.bindLong(5, entity.confidencePermille.toLong())
        statement.bindText(6, entity.sourceCode)
        // SQLite has no boolean type, so selected is stored as 1 or 0. observeRoutes reads any
        // nonzero value back as true.
        val _tmp: Int = if (entity.selected) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.lastVerifiedAtEpochMillis)
        statement.bindLong(9, entity.expiresAtEpochMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<RouteCandidateEntity>() {
      // Matches by routeId only. If destinationNodeId differs from the stored row, the route is
      // moved to the new destination rather than duplicated.
      protected override fun createQuery(): String =
          "UPDATE `route_candidates` SET `routeId` = ?,`destinationNodeId` = ?,`nextHopNodeId` = ?,`hopCount` = ?,`confidencePermille` = ?,`sourceCode` = ?,`selected` = ?,`lastVerifiedAtEpochMillis` = ?,`expiresAtEpochMillis` = ? WHERE `routeId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RouteCandidateEntity) {
        statement.bindText(1, entity.routeId)
        statement.bindText(2, entity.destinationNodeId)
        statement.bindText(3, entity.nextHopNodeId)
        statement.bindLong(4, entity.hopCount.toLong())
        statement.bindLong(5, entity.confidencePermille.toLong())
        statement.bindText(6, entity.sourceCode)
        val _tmp: Int = if (entity.selected) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.lastVerifiedAtEpochMillis)
        statement.bindLong(9, entity.expiresAtEpochMillis)
        // Binds the WHERE parameter. It must be the same routeId as parameter 1 so the primary key
        // is left unchanged.
        statement.bindText(10, entity.routeId)
      }
    })
  }

  /**
   * Runs as a writable transaction. The insert attempt and any fallback update therefore commit
   * together, and observers of topology_edges are invalidated once.
   */
  public override suspend fun upsertEdge(edge: TopologyEdgeEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfTopologyEdgeEntity.upsert(_connection, edge)
  }

  /**
   * Same write path as upsertEdge, but for route_candidates. A change here re-triggers any
   * observeRoutes Flow.
   */
  public override suspend fun upsertRoute(route: RouteCandidateEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfRouteCandidateEntity.upsert(_connection, route)
  }

  /**
   * The expiry cutoff is captured once per call. Later re-emissions caused by table writes reuse
   * the same nowEpochMillis, so rows that expire afterwards stay in the list until the caller
   * subscribes again with a newer time.
   */
  public override fun observeCurrentEdges(nowEpochMillis: Long, limit: Int):
      Flow<List<TopologyEdgeEntity>> {
    // Keeps only edges whose expiry is strictly after now, so an edge expiring exactly at now is
    // excluded. The strongest, then most recently observed, edges come first. For example,
    // confidences 900 and 700 order 900 first, and two edges at 900 order by the later
    // lastObservedAtEpochMillis.
    val _sql: String = """
        |
        |        SELECT * FROM topology_edges
        |        WHERE expiresAtEpochMillis > ?
        |        ORDER BY confidencePermille DESC, lastObservedAtEpochMillis DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Not wrapped in a transaction. The Flow listens only to topology_edges, so writes to
    // route_candidates never cause a re-query here.
    return createFlow(__db, false, arrayOf("topology_edges")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        // LIMIT is bound as a number. In SQLite a negative limit means no upper bound, and zero
        // yields an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name once per query run rather than by position. A missing
        // column throws before any row is read.
        val _columnIndexOfFromNodeId: Int = getColumnIndexOrThrow(_stmt, "fromNodeId")
        val _columnIndexOfToNodeId: Int = getColumnIndexOrThrow(_stmt, "toNodeId")
        val _columnIndexOfTransportCode: Int = getColumnIndexOrThrow(_stmt, "transportCode")
        val _columnIndexOfEvidenceScopeCode: Int = getColumnIndexOrThrow(_stmt, "evidenceScopeCode")
        val _columnIndexOfConfidencePermille: Int =
            getColumnIndexOrThrow(_stmt, "confidencePermille")
        val _columnIndexOfFirstObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "firstObservedAtEpochMillis")
        val _columnIndexOfLastObservedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "lastObservedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfLastSignalDbm: Int = getColumnIndexOrThrow(_stmt, "lastSignalDbm")
        val _result: MutableList<TopologyEdgeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TopologyEdgeEntity
          val _tmpFromNodeId: String
          _tmpFromNodeId = _stmt.getText(_columnIndexOfFromNodeId)
          val _tmpToNodeId: String
          _tmpToNodeId = _stmt.getText(_columnIndexOfToNodeId)
          val _tmpTransportCode: String
          _tmpTransportCode = _stmt.getText(_columnIndexOfTransportCode)
          val _tmpEvidenceScopeCode: String
          _tmpEvidenceScopeCode = _stmt.getText(_columnIndexOfEvidenceScopeCode)
          val _tmpConfidencePermille: Int
          // Stored as a 64-bit integer and narrowed to Int. Values outside Int range would wrap.
          _tmpConfidencePermille = _stmt.getLong(_columnIndexOfConfidencePermille).toInt()
          val _tmpFirstObservedAtEpochMillis: Long
          _tmpFirstObservedAtEpochMillis = _stmt.getLong(_columnIndexOfFirstObservedAtEpochMillis)
          val _tmpLastObservedAtEpochMillis: Long
          _tmpLastObservedAtEpochMillis = _stmt.getLong(_columnIndexOfLastObservedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          val _tmpLastSignalDbm: Int?
          if (_stmt.isNull(_columnIndexOfLastSignalDbm)) {
            _tmpLastSignalDbm = null
          } else {
            _tmpLastSignalDbm = _stmt.getLong(_columnIndexOfLastSignalDbm).toInt()
          }
          _item =
              TopologyEdgeEntity(_tmpFromNodeId,_tmpToNodeId,_tmpTransportCode,_tmpEvidenceScopeCode,_tmpConfidencePermille,_tmpFirstObservedAtEpochMillis,_tmpLastObservedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpLastSignalDbm)
          _result.add(_item)
        }
        // When no rows match, the emission is an empty list rather than null.
        _result
      } finally {
        // Closed in finally so the prepared statement is released even if binding, column lookup
        // or row mapping throws.
        _stmt.close()
      }
    }
  }

  public override fun observeRoutes(
    destinationNodeId: String,
    nowEpochMillis: Long,
    limit: Int,
  ): Flow<List<RouteCandidateEntity>> {
    // Ordering picks the route to show first. A selected route always leads, then higher
    // confidence, then fewer hops, and routeId breaks remaining ties so the order is stable. For
    // example, with two unselected routes at confidence 900 with 2 and 3 hops, the 2-hop route
    // comes first.
    val _sql: String = """
        |
        |        SELECT * FROM route_candidates
        |        WHERE destinationNodeId = ?
        |          AND expiresAtEpochMillis > ?
        |        ORDER BY selected DESC, confidencePermille DESC, hopCount ASC, routeId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Re-runs on any change to route_candidates, including changes for other destinations. Each
    // emission is still filtered to destinationNodeId.
    return createFlow(__db, false, arrayOf("route_candidates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter order follows the placeholders: destination, then the expiry cutoff, then the
        // limit.
        _stmt.bindText(_argIndex, destinationNodeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfDestinationNodeId: Int = getColumnIndexOrThrow(_stmt, "destinationNodeId")
        val _columnIndexOfNextHopNodeId: Int = getColumnIndexOrThrow(_stmt, "nextHopNodeId")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfConfidencePermille: Int =
            getColumnIndexOrThrow(_stmt, "confidencePermille")
        val _columnIndexOfSourceCode: Int = getColumnIndexOrThrow(_stmt, "sourceCode")
        val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
        val _columnIndexOfLastVerifiedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "lastVerifiedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _result: MutableList<RouteCandidateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RouteCandidateEntity
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpDestinationNodeId: String
          _tmpDestinationNodeId = _stmt.getText(_columnIndexOfDestinationNodeId)
          val _tmpNextHopNodeId: String
          _tmpNextHopNodeId = _stmt.getText(_columnIndexOfNextHopNodeId)
          val _tmpHopCount: Int
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpConfidencePermille: Int
          _tmpConfidencePermille = _stmt.getLong(_columnIndexOfConfidencePermille).toInt()
          val _tmpSourceCode: String
          _tmpSourceCode = _stmt.getText(_columnIndexOfSourceCode)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSelected).toInt()
          val _tmpSelected: Boolean
          // Any nonzero stored value counts as selected, which matches the 1/0 encoding used by
          // both adapters.
          _tmpSelected = _tmp != 0
          val _tmpLastVerifiedAtEpochMillis: Long
          _tmpLastVerifiedAtEpochMillis = _stmt.getLong(_columnIndexOfLastVerifiedAtEpochMillis)
          val _tmpExpiresAtEpochMillis: Long
          _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          _item =
              RouteCandidateEntity(_tmpRouteId,_tmpDestinationNodeId,_tmpNextHopNodeId,_tmpHopCount,_tmpConfidencePermille,_tmpSourceCode,_tmpSelected,_tmpLastVerifiedAtEpochMillis,_tmpExpiresAtEpochMillis)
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
     * The entities use only built-in column types, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
