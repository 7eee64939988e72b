/*
 * Keeps one migration progress record in the operational_migration_state table and reads it back
 * through Room. Insert writes the starting row with INSERT OR IGNORE, get reads the row whose
 * singletonId is 1, and complete fills in the imported counts, hash and finish time on that row.
 * Complete only changes the row while its completedAtEpochMillis is still NULL, so the row is
 * expected to be inserted before it is completed. The flags given to performSuspending run insert
 * and complete as write calls inside a transaction, and get as a read-only call.
 */
package com.alvora.c2r.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class OperationalMigrationStateDao_Impl(
  __db: RoomDatabase,
) : OperationalMigrationStateDao {
  /**
   * Database handle that every statement in this class runs against, through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the SQL text and binding logic live in
   * one place.
   */
  private val __insertAdapterOfOperationalMigrationStateEntity: EntityInsertAdapter<OperationalMigrationStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOperationalMigrationStateEntity = object : EntityInsertAdapter<OperationalMigrationStateEntity>() {
      // OR IGNORE makes SQLite skip a row that would break a uniqueness constraint instead of
      // raising an error, so a repeated insert leaves the existing row and its values untouched.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `operational_migration_state` (`singletonId`,`sourceSchemaVersion`,`destinationSchemaVersion`,`startedAtEpochMillis`,`sourceRecordCount`,`sourceDeliveryFactCount`,`sourceOutboundWorkCount`,`sourceMissionRevisionCount`,`sourceAggregateHash`,`importedRecordCount`,`importedDeliveryFactCount`,`importedOutboundWorkCount`,`importedMissionRevisionCount`,`importedAggregateHash`,`completedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 15 follow the column list in createQuery one for one, so adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: OperationalMigrationStateEntity) {
        // Int fields are widened with toLong because the statement binds whole numbers only as
        // 64-bit values; get narrows them back with toInt.
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindLong(2, entity.sourceSchemaVersion.toLong())
        statement.bindLong(3, entity.destinationSchemaVersion.toLong())
        statement.bindLong(4, entity.startedAtEpochMillis)
        statement.bindLong(5, entity.sourceRecordCount)
        statement.bindLong(6, entity.sourceDeliveryFactCount)
        statement.bindLong(7, entity.sourceOutboundWorkCount)
        statement.bindLong(8, entity.sourceMissionRevisionCount)
        // A null hash is bound as SQL NULL instead of text, so the column stays NULL rather than
        // holding a string.
        val _tmpSourceAggregateHash: String? = entity.sourceAggregateHash
        if (_tmpSourceAggregateHash == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceAggregateHash)
        }
        // The imported fields are nullable and are normally filled in later by complete, which
        // writes the same five values and the finish time.
        val _tmpImportedRecordCount: Long? = entity.importedRecordCount
        if (_tmpImportedRecordCount == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpImportedRecordCount)
        }
        val _tmpImportedDeliveryFactCount: Long? = entity.importedDeliveryFactCount
        if (_tmpImportedDeliveryFactCount == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpImportedDeliveryFactCount)
        }
        val _tmpImportedOutboundWorkCount: Long? = entity.importedOutboundWorkCount
        if (_tmpImportedOutboundWorkCount == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpImportedOutboundWorkCount)
        }
        val _tmpImportedMissionRevisionCount: Long? = entity.importedMissionRevisionCount
        if (_tmpImportedMissionRevisionCount == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportedMissionRevisionCount)
        }
        val _tmpImportedAggregateHash: String? = entity.importedAggregateHash
        if (_tmpImportedAggregateHash == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpImportedAggregateHash)
        }
        // If the inserted entity already carries a non-null completion time, the row counts as
        // finished and a later complete call matches no row.
        val _tmpCompletedAtEpochMillis: Long? = entity.completedAtEpochMillis
        if (_tmpCompletedAtEpochMillis == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpCompletedAtEpochMillis)
        }
      }
    }
  }

  /**
   * insertAndReturnId returns the new rowid, or -1 when the IGNORE clause skipped the row, so
   * callers can tell a fresh start from an existing record.
   */
  public override suspend fun insert(state: OperationalMigrationStateEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOperationalMigrationStateEntity.insertAndReturnId(_connection, state)
  }

  /**
   * Returns null when no row with singletonId 1 exists yet; otherwise it maps that single row into
   * an entity.
   */
  public override suspend fun get(): OperationalMigrationStateEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM operational_migration_state
        |        WHERE singletonId = 1
        |        
        """.trimMargin()
    // Opened read-only and outside a transaction; the statement is prepared on the connection that
    // performSuspending supplies.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * leaves column order to the table, so every index is looked up by name, and a
        // column that is missing throws instead of being read from the wrong position.
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singletonId")
        val _columnIndexOfSourceSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "sourceSchemaVersion")
        val _columnIndexOfDestinationSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "destinationSchemaVersion")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfSourceRecordCount: Int = getColumnIndexOrThrow(_stmt, "sourceRecordCount")
        val _columnIndexOfSourceDeliveryFactCount: Int = getColumnIndexOrThrow(_stmt, "sourceDeliveryFactCount")
        val _columnIndexOfSourceOutboundWorkCount: Int = getColumnIndexOrThrow(_stmt, "sourceOutboundWorkCount")
        val _columnIndexOfSourceMissionRevisionCount: Int = getColumnIndexOrThrow(_stmt, "sourceMissionRevisionCount")
        val _columnIndexOfSourceAggregateHash: Int = getColumnIndexOrThrow(_stmt, "sourceAggregateHash")
        val _columnIndexOfImportedRecordCount: Int = getColumnIndexOrThrow(_stmt, "importedRecordCount")
        val _columnIndexOfImportedDeliveryFactCount: Int = getColumnIndexOrThrow(_stmt, "importedDeliveryFactCount")
        val _columnIndexOfImportedOutboundWorkCount: Int = getColumnIndexOrThrow(_stmt, "importedOutboundWorkCount")
        val _columnIndexOfImportedMissionRevisionCount: Int = getColumnIndexOrThrow(_stmt, "importedMissionRevisionCount")
        val _columnIndexOfImportedAggregateHash: Int = getColumnIndexOrThrow(_stmt, "importedAggregateHash")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "completedAtEpochMillis")
        val _result: OperationalMigrationStateEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          // Values stored as Long are narrowed with toInt, so a stored number outside the Int
          // range would wrap rather than fail.
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpSourceSchemaVersion: Int
          _tmpSourceSchemaVersion = _stmt.getLong(_columnIndexOfSourceSchemaVersion).toInt()
          val _tmpDestinationSchemaVersion: Int
          _tmpDestinationSchemaVersion = _stmt.getLong(_columnIndexOfDestinationSchemaVersion).toInt()
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpSourceRecordCount: Long
          _tmpSourceRecordCount = _stmt.getLong(_columnIndexOfSourceRecordCount)
          val _tmpSourceDeliveryFactCount: Long
          _tmpSourceDeliveryFactCount = _stmt.getLong(_columnIndexOfSourceDeliveryFactCount)
          val _tmpSourceOutboundWorkCount: Long
          _tmpSourceOutboundWorkCount = _stmt.getLong(_columnIndexOfSourceOutboundWorkCount)
          val _tmpSourceMissionRevisionCount: Long
          _tmpSourceMissionRevisionCount = _stmt.getLong(_columnIndexOfSourceMissionRevisionCount)
          val _tmpSourceAggregateHash: String?
          if (_stmt.isNull(_columnIndexOfSourceAggregateHash)) {
            _tmpSourceAggregateHash = null
          } else {
            _tmpSourceAggregateHash = _stmt.getText(_columnIndexOfSourceAggregateHash)
          }
          val _tmpImportedRecordCount: Long?
          if (_stmt.isNull(_columnIndexOfImportedRecordCount)) {
            _tmpImportedRecordCount = null
          } else {
            _tmpImportedRecordCount = _stmt.getLong(_columnIndexOfImportedRecordCount)
          }
          val _tmpImportedDeliveryFactCount: Long?
          if (_stmt.isNull(_columnIndexOfImportedDeliveryFactCount)) {
            _tmpImportedDeliveryFactCount = null
          } else {
            _tmpImportedDeliveryFactCount = _stmt.getLong(_columnIndexOfImportedDeliveryFactCount)
          }
          val _tmpImportedOutboundWorkCount: Long?
          if (_stmt.isNull(_columnIndexOfImportedOutboundWorkCount)) {
            _tmpImportedOutboundWorkCount = null
          } else {
            _tmpImportedOutboundWorkCount = _stmt.getLong(_columnIndexOfImportedOutboundWorkCount)
          }
          val _tmpImportedMissionRevisionCount: Long?
          if (_stmt.isNull(_columnIndexOfImportedMissionRevisionCount)) {
            _tmpImportedMissionRevisionCount = null
          } else {
            _tmpImportedMissionRevisionCount = _stmt.getLong(_columnIndexOfImportedMissionRevisionCount)
          }
          val _tmpImportedAggregateHash: String?
          if (_stmt.isNull(_columnIndexOfImportedAggregateHash)) {
            _tmpImportedAggregateHash = null
          } else {
            _tmpImportedAggregateHash = _stmt.getText(_columnIndexOfImportedAggregateHash)
          }
          val _tmpCompletedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMillis)) {
            _tmpCompletedAtEpochMillis = null
          } else {
            _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          }
          // Arguments are passed by position, so this order must match the parameter order of the
          // entity's constructor.
          _result = OperationalMigrationStateEntity(_tmpSingletonId,_tmpSourceSchemaVersion,_tmpDestinationSchemaVersion,_tmpStartedAtEpochMillis,_tmpSourceRecordCount,_tmpSourceDeliveryFactCount,_tmpSourceOutboundWorkCount,_tmpSourceMissionRevisionCount,_tmpSourceAggregateHash,_tmpImportedRecordCount,_tmpImportedDeliveryFactCount,_tmpImportedOutboundWorkCount,_tmpImportedMissionRevisionCount,_tmpImportedAggregateHash,_tmpCompletedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows changed. For example, the first call after insert returns 1, a
   * second call returns 0 because completedAtEpochMillis is no longer NULL, and a call made before
   * any insert also returns 0.
   */
  public override suspend fun complete(
    importedRecordCount: Long,
    importedDeliveryFactCount: Long,
    importedOutboundWorkCount: Long,
    importedMissionRevisionCount: Long,
    importedAggregateHash: String?,
    completedAtEpochMillis: Long,
  ): Int {
    // The IS NULL condition makes completion happen only once, so the first recorded import counts
    // and finish time can never be overwritten.
    val _sql: String = """
        |
        |        UPDATE operational_migration_state
        |        SET importedRecordCount = ?,
        |            importedDeliveryFactCount = ?,
        |            importedOutboundWorkCount = ?,
        |            importedMissionRevisionCount = ?,
        |            importedAggregateHash = ?,
        |            completedAtEpochMillis = ?
        |        WHERE singletonId = 1
        |          AND completedAtEpochMillis IS NULL
        |        
        """.trimMargin()
    // Runs as a write inside a transaction, so the update and the count of changed rows read
    // afterwards use the same connection.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each _argIndex value matches the position of a ? in the SET clause, from
        // importedRecordCount at 1 to completedAtEpochMillis at 6.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, importedRecordCount)
        _argIndex = 2
        _stmt.bindLong(_argIndex, importedDeliveryFactCount)
        _argIndex = 3
        _stmt.bindLong(_argIndex, importedOutboundWorkCount)
        _argIndex = 4
        _stmt.bindLong(_argIndex, importedMissionRevisionCount)
        _argIndex = 5
        // The hash is optional: null is bound as SQL NULL, so the column reads back as null in
        // get.
        if (importedAggregateHash == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, importedAggregateHash)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        // For an UPDATE, a single step runs the whole statement; it returns no rows, so its result
        // is not checked.
        _stmt.step()
        // Reads how many rows the update just changed on this connection, either 0 or 1 for this
        // single-row table, and returns it as the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to an Int, a Long or a String, so
     * no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
