/*
 * Stores and reads rows of the mission_revision_state table for the MissionRevisionV1Dao
 * interface: it inserts revisions, looks up a given revision or the flagged current one, scans
 * pages for migration checks, deletes terminal rows and updates the current flag and the
 * help-location projection. Every method takes the same path: it prepares a statement on the
 * connection that performSuspending hands in, binds arguments by position, steps it, maps columns
 * to a result and closes the statement in a finally block. Reads run read-only outside a
 * transaction, and writes run inside one. The class holds only the database handle and one insert
 * adapter, which are built in init and never change. markCurrent sets the flag on one revision and
 * clearOtherCurrent clears it on every other revision of that mission, so running both for the
 * same pair leaves at most that one row flagged.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MissionRevisionV1Dao_Impl(
  __db: RoomDatabase,
) : MissionRevisionV1Dao {
  /**
   * Database handle that every method passes to performSuspending, which supplies the connection
   * each statement runs on.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter built once in init and reused by every insert call; it owns both the INSERT
   * text and the order in which entity fields are bound to it.
   */
  private val __insertAdapterOfMissionRevisionStateEntity:
      EntityInsertAdapter<MissionRevisionStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMissionRevisionStateEntity = object :
        EntityInsertAdapter<MissionRevisionStateEntity>() {
      // With OR IGNORE, a row that breaks a uniqueness constraint on the table is skipped instead
      // of failing, and Room's insertAndReturnId then reports -1 rather than a row id.
      override fun createQuery(): String =
          "INSERT OR IGNORE INTO `mission_revision_state` (`missionId`,`revision`,`assignmentRecordId`,`helpNodeId`,`rescueNodeId`,`lastKnownHelpLatitude`,`lastKnownHelpLongitude`,`lastKnownHelpAccuracyMeters`,`lastKnownHelpObservedAtEpochMillis`,`lifecycleStatusCode`,`terminal`,`isCurrent`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 13 must match the column list in createQuery one for one. Adding,
      // removing or reordering a column means renumbering every later bind.
      protected override fun bind(statement: SQLiteStatement, entity: MissionRevisionStateEntity) {
        statement.bindText(1, entity.missionId)
        statement.bindLong(2, entity.revision.toLong())
        statement.bindText(3, entity.assignmentRecordId)
        statement.bindText(4, entity.helpNodeId)
        statement.bindText(5, entity.rescueNodeId)
        // The four location fields are optional, so a null value is bound as SQL NULL instead of a
        // default such as 0.0. get and the other readers test isNull to turn it back into a Kotlin
        // null.
        val _tmpLastKnownHelpLatitude: Double? = entity.lastKnownHelpLatitude
        if (_tmpLastKnownHelpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLastKnownHelpLatitude)
        }
        val _tmpLastKnownHelpLongitude: Double? = entity.lastKnownHelpLongitude
        if (_tmpLastKnownHelpLongitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLastKnownHelpLongitude)
        }
        val _tmpLastKnownHelpAccuracyMeters: Double? = entity.lastKnownHelpAccuracyMeters
        if (_tmpLastKnownHelpAccuracyMeters == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLastKnownHelpAccuracyMeters)
        }
        val _tmpLastKnownHelpObservedAtEpochMillis: Long? =
            entity.lastKnownHelpObservedAtEpochMillis
        if (_tmpLastKnownHelpObservedAtEpochMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastKnownHelpObservedAtEpochMillis)
        }
        statement.bindText(10, entity.lifecycleStatusCode)
        // SQLite has no boolean type, so terminal and isCurrent are stored as 1 or 0, and the
        // readers treat any nonzero value as true.
        val _tmp: Int = if (entity.terminal) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.isCurrent) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        // updatedAtEpochMillis is always bound as a value. advanceProjection later compares it
        // with <=, so a row's first value here sets the floor for later updates.
        statement.bindLong(13, entity.updatedAtEpochMillis)
      }
    }
  }

  /**
   * The flags false, true ask for a writable connection inside a transaction. The result is the
   * new row id, or -1 when OR IGNORE skipped a conflicting row.
   */
  public override suspend fun insert(revision: MissionRevisionStateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMissionRevisionStateEntity.insertAndReturnId(_connection, revision)
    _result
  }

  /**
   * Looks up one revision of one mission exactly. It returns null when no row matches, and it maps
   * only the first row if several match.
   */
  public override suspend fun get(missionId: String, revision: Int): MissionRevisionStateEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM mission_revision_state
        |        WHERE missionId = ?
        |          AND revision = ?
        |        
        """.trimMargin()
    // The flags true, false run this lookup on a read-only connection without opening a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholder indexes start at 1. missionId fills the first ? and revision fills the second,
      // the same order they appear in the WHERE clause.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, missionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision.toLong())
        // The query uses SELECT *, so column positions are resolved by name. getColumnIndexOrThrow
        // fails here, before any row is read, if the table lacks one of the thirteen columns.
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAssignmentRecordId: Int = getColumnIndexOrThrow(_stmt, "assignmentRecordId")
        val _columnIndexOfHelpNodeId: Int = getColumnIndexOrThrow(_stmt, "helpNodeId")
        val _columnIndexOfRescueNodeId: Int = getColumnIndexOrThrow(_stmt, "rescueNodeId")
        val _columnIndexOfLastKnownHelpLatitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLatitude")
        val _columnIndexOfLastKnownHelpLongitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLongitude")
        val _columnIndexOfLastKnownHelpAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpAccuracyMeters")
        val _columnIndexOfLastKnownHelpObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpObservedAtEpochMillis")
        val _columnIndexOfLifecycleStatusCode: Int = getColumnIndexOrThrow(_stmt, "lifecycleStatusCode")
        val _columnIndexOfTerminal: Int = getColumnIndexOrThrow(_stmt, "terminal")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MissionRevisionStateEntity?
        if (_stmt.step()) {
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Int
          // revision is read as a Long and narrowed with toInt, so a stored value outside the Int
          // range wraps instead of failing.
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpAssignmentRecordId: String
          _tmpAssignmentRecordId = _stmt.getText(_columnIndexOfAssignmentRecordId)
          val _tmpHelpNodeId: String
          _tmpHelpNodeId = _stmt.getText(_columnIndexOfHelpNodeId)
          val _tmpRescueNodeId: String
          _tmpRescueNodeId = _stmt.getText(_columnIndexOfRescueNodeId)
          val _tmpLastKnownHelpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLatitude)) {
            _tmpLastKnownHelpLatitude = null
          } else {
            _tmpLastKnownHelpLatitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLatitude)
          }
          val _tmpLastKnownHelpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLongitude)) {
            _tmpLastKnownHelpLongitude = null
          } else {
            _tmpLastKnownHelpLongitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLongitude)
          }
          val _tmpLastKnownHelpAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpAccuracyMeters)) {
            _tmpLastKnownHelpAccuracyMeters = null
          } else {
            _tmpLastKnownHelpAccuracyMeters = _stmt.getDouble(_columnIndexOfLastKnownHelpAccuracyMeters)
          }
          val _tmpLastKnownHelpObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpObservedAtEpochMillis)) {
            _tmpLastKnownHelpObservedAtEpochMillis = null
          } else {
            _tmpLastKnownHelpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfLastKnownHelpObservedAtEpochMillis)
          }
          val _tmpLifecycleStatusCode: String
          _tmpLifecycleStatusCode = _stmt.getText(_columnIndexOfLifecycleStatusCode)
          // Reverses the 1/0 encoding used by the insert adapter and advanceProjection. Any
          // nonzero integer reads as true.
          val _tmpTerminal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTerminal).toInt()
          _tmpTerminal = _tmp != 0
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The constructor arguments follow the entity's parameter order, which here matches the
          // column order of the insert adapter.
          _result = MissionRevisionStateEntity(_tmpMissionId,_tmpRevision,_tmpAssignmentRecordId,_tmpHelpNodeId,_tmpRescueNodeId,_tmpLastKnownHelpLatitude,_tmpLastKnownHelpLongitude,_tmpLastKnownHelpAccuracyMeters,_tmpLastKnownHelpObservedAtEpochMillis,_tmpLifecycleStatusCode,_tmpTerminal,_tmpIsCurrent,_tmpUpdatedAtEpochMillis)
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
   * Among this mission's rows flagged isCurrent = 1, returns the one with the highest revision.
   * For example, if revisions 2 and 5 are both flagged, revision 5 is returned. It returns null
   * when no row is flagged.
   */
  public override suspend fun current(missionId: String): MissionRevisionStateEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM mission_revision_state
        |        WHERE missionId = ?
        |          AND isCurrent = 1
        |        ORDER BY revision DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // Read-only and outside a transaction, like get. The row mapping below repeats get's mapping
    // field for field, so a column change has to be made in every copy.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, missionId)
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAssignmentRecordId: Int = getColumnIndexOrThrow(_stmt, "assignmentRecordId")
        val _columnIndexOfHelpNodeId: Int = getColumnIndexOrThrow(_stmt, "helpNodeId")
        val _columnIndexOfRescueNodeId: Int = getColumnIndexOrThrow(_stmt, "rescueNodeId")
        val _columnIndexOfLastKnownHelpLatitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLatitude")
        val _columnIndexOfLastKnownHelpLongitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLongitude")
        val _columnIndexOfLastKnownHelpAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpAccuracyMeters")
        val _columnIndexOfLastKnownHelpObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpObservedAtEpochMillis")
        val _columnIndexOfLifecycleStatusCode: Int = getColumnIndexOrThrow(_stmt, "lifecycleStatusCode")
        val _columnIndexOfTerminal: Int = getColumnIndexOrThrow(_stmt, "terminal")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MissionRevisionStateEntity?
        if (_stmt.step()) {
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpAssignmentRecordId: String
          _tmpAssignmentRecordId = _stmt.getText(_columnIndexOfAssignmentRecordId)
          val _tmpHelpNodeId: String
          _tmpHelpNodeId = _stmt.getText(_columnIndexOfHelpNodeId)
          val _tmpRescueNodeId: String
          _tmpRescueNodeId = _stmt.getText(_columnIndexOfRescueNodeId)
          val _tmpLastKnownHelpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLatitude)) {
            _tmpLastKnownHelpLatitude = null
          } else {
            _tmpLastKnownHelpLatitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLatitude)
          }
          val _tmpLastKnownHelpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLongitude)) {
            _tmpLastKnownHelpLongitude = null
          } else {
            _tmpLastKnownHelpLongitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLongitude)
          }
          val _tmpLastKnownHelpAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpAccuracyMeters)) {
            _tmpLastKnownHelpAccuracyMeters = null
          } else {
            _tmpLastKnownHelpAccuracyMeters = _stmt.getDouble(_columnIndexOfLastKnownHelpAccuracyMeters)
          }
          val _tmpLastKnownHelpObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpObservedAtEpochMillis)) {
            _tmpLastKnownHelpObservedAtEpochMillis = null
          } else {
            _tmpLastKnownHelpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfLastKnownHelpObservedAtEpochMillis)
          }
          val _tmpLifecycleStatusCode: String
          _tmpLifecycleStatusCode = _stmt.getText(_columnIndexOfLifecycleStatusCode)
          val _tmpTerminal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTerminal).toInt()
          _tmpTerminal = _tmp != 0
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = MissionRevisionStateEntity(_tmpMissionId,_tmpRevision,_tmpAssignmentRecordId,_tmpHelpNodeId,_tmpRescueNodeId,_tmpLastKnownHelpLatitude,_tmpLastKnownHelpLongitude,_tmpLastKnownHelpAccuracyMeters,_tmpLastKnownHelpObservedAtEpochMillis,_tmpLifecycleStatusCode,_tmpTerminal,_tmpIsCurrent,_tmpUpdatedAtEpochMillis)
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
   * Finds the flagged current row for a rescue node across all missions. The most recent
   * updatedAtEpochMillis wins, and a tie goes to the smaller missionId. For example, missions b
   * and a both updated at 1000 give mission a. It returns null when the node has no flagged row.
   */
  public override suspend fun currentForRescue(rescueNodeId: String): MissionRevisionStateEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM mission_revision_state
        |        WHERE rescueNodeId = ?
        |          AND isCurrent = 1
        |        ORDER BY updatedAtEpochMillis DESC, missionId ASC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Only rescueNodeId is bound. The ordering and LIMIT 1 in the SQL pick the row, and the
        // mapping then reads just that first row.
        _stmt.bindText(_argIndex, rescueNodeId)
        val _columnIndexOfMissionId: Int = getColumnIndexOrThrow(_stmt, "missionId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAssignmentRecordId: Int = getColumnIndexOrThrow(_stmt, "assignmentRecordId")
        val _columnIndexOfHelpNodeId: Int = getColumnIndexOrThrow(_stmt, "helpNodeId")
        val _columnIndexOfRescueNodeId: Int = getColumnIndexOrThrow(_stmt, "rescueNodeId")
        val _columnIndexOfLastKnownHelpLatitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLatitude")
        val _columnIndexOfLastKnownHelpLongitude: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpLongitude")
        val _columnIndexOfLastKnownHelpAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpAccuracyMeters")
        val _columnIndexOfLastKnownHelpObservedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastKnownHelpObservedAtEpochMillis")
        val _columnIndexOfLifecycleStatusCode: Int = getColumnIndexOrThrow(_stmt, "lifecycleStatusCode")
        val _columnIndexOfTerminal: Int = getColumnIndexOrThrow(_stmt, "terminal")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MissionRevisionStateEntity?
        if (_stmt.step()) {
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpAssignmentRecordId: String
          _tmpAssignmentRecordId = _stmt.getText(_columnIndexOfAssignmentRecordId)
          val _tmpHelpNodeId: String
          _tmpHelpNodeId = _stmt.getText(_columnIndexOfHelpNodeId)
          val _tmpRescueNodeId: String
          _tmpRescueNodeId = _stmt.getText(_columnIndexOfRescueNodeId)
          val _tmpLastKnownHelpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLatitude)) {
            _tmpLastKnownHelpLatitude = null
          } else {
            _tmpLastKnownHelpLatitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLatitude)
          }
          val _tmpLastKnownHelpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpLongitude)) {
            _tmpLastKnownHelpLongitude = null
          } else {
            _tmpLastKnownHelpLongitude = _stmt.getDouble(_columnIndexOfLastKnownHelpLongitude)
          }
          val _tmpLastKnownHelpAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpAccuracyMeters)) {
            _tmpLastKnownHelpAccuracyMeters = null
          } else {
            _tmpLastKnownHelpAccuracyMeters = _stmt.getDouble(_columnIndexOfLastKnownHelpAccuracyMeters)
          }
          val _tmpLastKnownHelpObservedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastKnownHelpObservedAtEpochMillis)) {
            _tmpLastKnownHelpObservedAtEpochMillis = null
          } else {
            _tmpLastKnownHelpObservedAtEpochMillis = _stmt.getLong(_columnIndexOfLastKnownHelpObservedAtEpochMillis)
          }
          val _tmpLifecycleStatusCode: String
          _tmpLifecycleStatusCode = _stmt.getText(_columnIndexOfLifecycleStatusCode)
          val _tmpTerminal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTerminal).toInt()
          _tmpTerminal = _tmp != 0
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = MissionRevisionStateEntity(_tmpMissionId,_tmpRevision,_tmpAssignmentRecordId,_tmpHelpNodeId,_tmpRescueNodeId,_tmpLastKnownHelpLatitude,_tmpLastKnownHelpLongitude,_tmpLastKnownHelpAccuracyMeters,_tmpLastKnownHelpObservedAtEpochMillis,_tmpLifecycleStatusCode,_tmpTerminal,_tmpIsCurrent,_tmpUpdatedAtEpochMillis)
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
   * Counts every row in the table, whatever its flags.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM mission_revision_state"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always yields one row, so the step normally succeeds. The 0L branch only covers
        // a step that returns no row.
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
   * Walks the table in (missionId, revision) order by keyset paging: each page holds rows strictly
   * after the given pair. For example, after (m1, 3) with limit 2, rows (m1, 4) and (m2, 1) come
   * before (m2, 2). To get the next page, the caller passes the last row of the current page.
   */
  public override suspend fun migrationCheckPage(
    afterMissionId: String,
    afterRevision: Int,
    limit: Int,
  ): List<MigrationMissionCheckRow> {
    val _sql: String = """
        |
        |        SELECT missionId, revision, assignmentRecordId, lifecycleStatusCode
        |        FROM mission_revision_state
        |        WHERE missionId > ?
        |           OR (missionId = ? AND revision > ?)
        |        ORDER BY missionId ASC, revision ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction. Separate pages are separate calls, so rows written
    // between them can appear in or drop out of later pages.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, afterMissionId)
        _argIndex = 2
        // afterMissionId is bound twice because the WHERE clause uses it in two placeholders: once
        // for the strictly-greater test and once for the equal-mission branch.
        _stmt.bindText(_argIndex, afterMissionId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterRevision.toLong())
        _argIndex = 4
        // limit fills the LIMIT placeholder. SQLite treats a negative limit as no limit, so only
        // non-negative values bound the page size.
        _stmt.bindLong(_argIndex, limit.toLong())
        // The query names its four columns, so the indexes are fixed positions in the SELECT list
        // and not looked up by name. Reordering the SELECT means changing these numbers.
        val _columnIndexOfMissionId: Int = 0
        val _columnIndexOfRevision: Int = 1
        val _columnIndexOfAssignmentRecordId: Int = 2
        val _columnIndexOfLifecycleStatusCode: Int = 3
        val _result: MutableList<MigrationMissionCheckRow> = mutableListOf()
        // Unlike the single-row readers, this loop steps until the statement is exhausted, so the
        // list can hold up to limit rows. It is empty when nothing follows the given key.
        while (_stmt.step()) {
          val _item: MigrationMissionCheckRow
          val _tmpMissionId: String
          _tmpMissionId = _stmt.getText(_columnIndexOfMissionId)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpAssignmentRecordId: String
          _tmpAssignmentRecordId = _stmt.getText(_columnIndexOfAssignmentRecordId)
          val _tmpLifecycleStatusCode: String
          _tmpLifecycleStatusCode = _stmt.getText(_columnIndexOfLifecycleStatusCode)
          _item = MigrationMissionCheckRow(_tmpMissionId,_tmpRevision,_tmpAssignmentRecordId,_tmpLifecycleStatusCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only rows that are both terminal and belong to one of the given assignment record ids.
   * Matching rows that are not terminal are kept. It returns the number of rows removed.
   */
  public override suspend fun deleteTerminalForRecords(recordIds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM mission_revision_state")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE assignmentRecordId IN (")
    val _inputSize: Int = recordIds.size
    // The IN list gets one placeholder per id, so the SQL text depends on the list size. For
    // example, three ids give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND terminal = 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Ids are bound in list order starting at index 1, one per placeholder. A duplicate id
        // just binds the same value twice and deletes no extra rows.
        for (_item: String in recordIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // After the single step, getTotalChangedRows reports how many rows this DELETE changed on
        // the same connection, and that count becomes the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the current flag on every other revision of the mission that still has it, and leaves
   * currentRevision untouched whatever its flag. For example, with revisions 1 and 3 flagged and
   * currentRevision 3, only revision 1 is cleared and the result is 1.
   */
  public override suspend fun clearOtherCurrent(missionId: String, currentRevision: Int): Int {
    val _sql: String = """
        |
        |        UPDATE mission_revision_state
        |        SET isCurrent = 0
        |        WHERE missionId = ?
        |          AND revision != ?
        |          AND isCurrent = 1
        |        
        """.trimMargin()
    // Runs as a write inside a transaction. The returned count is 0 when no other revision was
    // flagged.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, missionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, currentRevision.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag on the one revision named. The count includes a matching row even if it was
   * already flagged, because SQLite counts matched rows for an UPDATE. A count of 0 means no such
   * revision exists.
   */
  public override suspend fun markCurrent(missionId: String, revision: Int): Int {
    val _sql: String = """
        |
        |        UPDATE mission_revision_state
        |        SET isCurrent = 1
        |        WHERE missionId = ?
        |          AND revision = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, missionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates the location and lifecycle projection of one revision under two guards: the row must
   * not be terminal yet, and its stored updatedAtEpochMillis must not be later than the new one.
   * It returns 1 when the row was updated and 0 when a guard or a missing row blocked it.
   */
  public override suspend fun advanceProjection(
    missionId: String,
    revision: Int,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?,
    locationObservedAtEpochMillis: Long?,
    lifecycleStatusCode: String,
    terminal: Boolean,
    updatedAtEpochMillis: Long,
  ): Int {
    // Example of the time guard: with 2000 stored, a call stamped 1500 changes nothing, while a
    // call stamped 2000 or later goes through. Once a call writes terminal = 1, the terminal = 0
    // guard rejects every later call, so this method cannot reopen a terminal row.
    val _sql: String = """
        |
        |        UPDATE mission_revision_state
        |        SET lastKnownHelpLatitude = ?,
        |            lastKnownHelpLongitude = ?,
        |            lastKnownHelpAccuracyMeters = ?,
        |            lastKnownHelpObservedAtEpochMillis = ?,
        |            lifecycleStatusCode = ?,
        |            terminal = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE missionId = ?
        |          AND revision = ?
        |          AND terminal = 0
        |          AND updatedAtEpochMillis <= ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A null location argument writes NULL over the stored value instead of keeping the
        // previous fix, so callers must pass the whole location each time.
        if (latitude == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, latitude)
        }
        _argIndex = 2
        if (longitude == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, longitude)
        }
        _argIndex = 3
        if (accuracyMeters == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, accuracyMeters)
        }
        _argIndex = 4
        if (locationObservedAtEpochMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, locationObservedAtEpochMillis)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, lifecycleStatusCode)
        _argIndex = 6
        val _tmp: Int = if (terminal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 7
        // updatedAtEpochMillis is bound twice: at index 7 as the new stored value and at index 10
        // as the <= guard in the WHERE clause.
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 8
        // missionId and revision fill indexes 8 and 9. The order must follow the placeholders in
        // the SQL text, with the SET list first and then the WHERE clause.
        _stmt.bindText(_argIndex, missionId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 10
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column binds directly as text, integer or
     * double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
