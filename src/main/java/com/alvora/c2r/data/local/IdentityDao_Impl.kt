/*
 * Implements the identity DAO on a RoomDatabase. Writes go through an upsert adapter that first
 * tries an INSERT and, when that row key already exists, runs an UPDATE instead. The one-shot read
 * and the observed Flow run the same SELECT. Each looks up column positions by name and maps the
 * first result row into a LocalIdentityMetadataEntity, or returns null when there is none. The
 * Flow runs the query again whenever Room marks local_identity_metadata as changed, so upserts
 * made through this DAO reach its collectors.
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
public class IdentityDao_Impl(
  __db: RoomDatabase,
) : IdentityDao {
  /**
   * Database that every query and write in this class runs against; it is set once in init and
   * never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert adapter with an update adapter, so one upsert call covers both a new row and
   * an existing one.
   */
  private val __upsertAdapterOfLocalIdentityMetadataEntity:
      EntityUpsertAdapter<LocalIdentityMetadataEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfLocalIdentityMetadataEntity = EntityUpsertAdapter<LocalIdentityMetadataEntity>(object : EntityInsertAdapter<LocalIdentityMetadataEntity>() {
      // Placeholders are bound by 1-based position, so the column order here must match the
      // bindLong and bindText calls below.
      protected override fun createQuery(): String = "INSERT INTO `local_identity_metadata` (`singletonId`,`nodeId`,`publicKeyFingerprint`,`identityVersion`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalIdentityMetadataEntity) {
        // singletonId is stored as an integer column, so the Int is widened to Long for binding.
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindText(2, entity.nodeId)
        statement.bindText(3, entity.publicKeyFingerprint)
        statement.bindLong(4, entity.identityVersion.toLong())
        statement.bindLong(5, entity.createdAtEpochMillis)
        statement.bindLong(6, entity.updatedAtEpochMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalIdentityMetadataEntity>() {
      // The UPDATE rewrites every column and matches the existing row on singletonId, which takes
      // a seventh placeholder.
      protected override fun createQuery(): String = "UPDATE `local_identity_metadata` SET `singletonId` = ?,`nodeId` = ?,`publicKeyFingerprint` = ?,`identityVersion` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `singletonId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalIdentityMetadataEntity) {
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindText(2, entity.nodeId)
        statement.bindText(3, entity.publicKeyFingerprint)
        statement.bindLong(4, entity.identityVersion.toLong())
        statement.bindLong(5, entity.createdAtEpochMillis)
        statement.bindLong(6, entity.updatedAtEpochMillis)
        // The seventh placeholder is the WHERE value, so singletonId is bound twice, once as the
        // new value and once as the match key; with singletonId 1 both positions hold 1.
        statement.bindLong(7, entity.singletonId.toLong())
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction, so the insert attempt and any update that
   * follows it commit together or not at all.
   */
  public override suspend fun upsert(metadata: LocalIdentityMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalIdentityMetadataEntity.upsert(_connection, metadata)
  }

  /**
   * Reads only see the row whose singletonId is 1, and a row upserted under another singletonId is
   * never returned here or by get.
   */
  public override fun observe(): Flow<LocalIdentityMetadataEntity?> {
    val _sql: String = "SELECT * FROM local_identity_metadata WHERE singletonId = 1"
    // Not wrapped in a transaction; the listed table name is what makes Room re-run this block
    // after writes to that table.
    return createFlow(__db, false, arrayOf("local_identity_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by name because the query uses SELECT *, and a missing column throws
        // here instead of reading the wrong field.
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singletonId")
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfPublicKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "publicKeyFingerprint")
        val _columnIndexOfIdentityVersion: Int = getColumnIndexOrThrow(_stmt, "identityVersion")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: LocalIdentityMetadataEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range would come
          // back changed.
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpNodeId: String
          _tmpNodeId = _stmt.getText(_columnIndexOfNodeId)
          val _tmpPublicKeyFingerprint: String
          _tmpPublicKeyFingerprint = _stmt.getText(_columnIndexOfPublicKeyFingerprint)
          val _tmpIdentityVersion: Int
          _tmpIdentityVersion = _stmt.getLong(_columnIndexOfIdentityVersion).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = LocalIdentityMetadataEntity(_tmpSingletonId,_tmpNodeId,_tmpPublicKeyFingerprint,_tmpIdentityVersion,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observe, run once instead of as a Flow.
   */
  public override suspend fun `get`(): LocalIdentityMetadataEntity? {
    val _sql: String = "SELECT * FROM local_identity_metadata WHERE singletonId = 1"
    // Runs on a read-only connection with no transaction, since it performs a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singletonId")
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfPublicKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "publicKeyFingerprint")
        val _columnIndexOfIdentityVersion: Int = getColumnIndexOrThrow(_stmt, "identityVersion")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: LocalIdentityMetadataEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpNodeId: String
          _tmpNodeId = _stmt.getText(_columnIndexOfNodeId)
          val _tmpPublicKeyFingerprint: String
          _tmpPublicKeyFingerprint = _stmt.getText(_columnIndexOfPublicKeyFingerprint)
          val _tmpIdentityVersion: Int
          _tmpIdentityVersion = _stmt.getLong(_columnIndexOfIdentityVersion).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = LocalIdentityMetadataEntity(_tmpSingletonId,_tmpNodeId,_tmpPublicKeyFingerprint,_tmpIdentityVersion,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because none of the columns in these queries need a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
