/*
 * Runs bounded retention deletes against the local SQLite database through Room, one method per
 * table. Each method builds a DELETE whose subquery picks at most batchSize matching rows, oldest
 * timestamp first. It then binds the cutoff and the limit, steps the statement once, and returns
 * how many rows that statement removed. All work goes through performSuspending as a writing
 * transaction on a connection Room supplies, and each prepared statement is closed in a finally
 * block whether or not the step succeeds. The two outbox methods also take a list of state codes
 * and expand it into one placeholder per code before binding.
 */
package com.alvora.c2r.data.local

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class OperationalRetentionDao_Impl(
  private val __db: RoomDatabase,
) : OperationalRetentionDao {
  public companion object {
    /**
     * No type converters are needed, since every bound argument is a Long or a String and no
     * entity is read back.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  /**
   * A row counts as expired when expiresAtEpochMillis is at or before nowEpochMillis: with now =
   * 5000 a row expiring at 5000 goes and one at 5001 stays. The IN-subquery caps the delete at
   * batchSize rows, earliest expiry first, because SQLite's DELETE takes no LIMIT of its own
   * unless built with a special option. In SQLite a batchSize of 0 deletes nothing, and a negative
   * one sets no bound.
   */
  override suspend fun deleteExpiredPeerObservations(nowEpochMillis: Long, batchSize: Int):
      Int {
    val _sql: String = """
        |
        |        DELETE FROM peer_observations
        |        WHERE observationId IN (
        |            SELECT observationId FROM peer_observations
        |            WHERE expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    // false marks the work as not read-only and true runs it inside a transaction, so the delete
    // commits or rolls back as a unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        // A DELETE yields no result rows, so a single step runs it to completion.
        _stmt.step()
        // Reads the count of rows changed by the statement just run on this same connection; a
        // value below batchSize means fewer matching rows than the limit were present.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same batched expiry rule and return value as the peer observation delete, applied to
   * link_observations and keyed by observationId.
   */
  override suspend fun deleteExpiredLinkObservations(nowEpochMillis: Long, batchSize: Int): Int {
    val _sql: String = """
        |
        |        DELETE FROM link_observations
        |        WHERE observationId IN (
        |            SELECT observationId FROM link_observations
        |            WHERE expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches rows by SQLite's built-in rowid instead of a named key column; otherwise it follows
   * the same batched expiry rule.
   */
  override suspend fun deleteExpiredTopologyEdges(nowEpochMillis: Long, batchSize: Int): Int {
    val _sql: String = """
        |
        |        DELETE FROM topology_edges
        |        WHERE rowid IN (
        |            SELECT rowid FROM topology_edges
        |            WHERE expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes up to batchSize expired route_candidates rows by routeId, earliest expiry first.
   */
  override suspend fun deleteExpiredRoutes(nowEpochMillis: Long, batchSize: Int): Int {
    val _sql: String = """
        |
        |        DELETE FROM route_candidates
        |        WHERE routeId IN (
        |            SELECT routeId FROM route_candidates
        |            WHERE expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern for notification_handled_ids keyed by handledId; returns the count actually
   * removed.
   */
  override suspend fun deleteExpiredHandledIds(nowEpochMillis: Long, batchSize: Int): Int {
    val _sql: String = """
        |
        |        DELETE FROM notification_handled_ids
        |        WHERE handledId IN (
        |            SELECT handledId FROM notification_handled_ids
        |            WHERE expiresAtEpochMillis <= ?
        |            ORDER BY expiresAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the expiry deletes, this cutoff is strict and uses observedAtEpochMillis. With
   * beforeEpochMillis = 5000, a record observed at 4999 is removed and one observed at 5000 stays.
   */
  override suspend fun deleteOldQuarantineMetadata(beforeEpochMillis: Long, batchSize: Int): Int {
    val _sql: String = """
        |
        |        DELETE FROM quarantined_records
        |        WHERE quarantineId IN (
        |            SELECT quarantineId FROM quarantined_records
        |            WHERE observedAtEpochMillis < ?
        |            ORDER BY observedAtEpochMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built at run time because the IN list needs one placeholder per state code. With an
   * empty list the parentheses stay empty, which SQLite treats as matching nothing, so no row is
   * deleted.
   */
  override suspend fun deleteTerminalOutboxItems(
    terminalStateCodes: List<String>,
    beforeEpochMillis: Long,
    batchSize: Int,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE outboxId IN (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            SELECT outboxId FROM outbox_items")
    _stringBuilder.append("\n")
    _stringBuilder.append("            WHERE stateCode IN (")
    val _inputSize: Int = terminalStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // A row's age is its last attempt time, or its creation time when no attempt is recorded. For
    // example, with beforeEpochMillis = 2000, a row with no last attempt and created at 1000
    // qualifies, but one whose last attempt was 2500 does not.
    _stringBuilder.append("              AND COALESCE(lastAttemptAtEpochMillis, createdAtEpochMillis) < ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ORDER BY COALESCE(lastAttemptAtEpochMillis, createdAtEpochMillis) ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("            LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Codes fill positions 1 to n in list order, and the cutoff and limit follow at n + 1 and
        // n + 2. So three codes put beforeEpochMillis at 4 and batchSize at 5. Duplicate codes
        // just repeat a value in the IN list.
        for (_item: String in terminalStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same run-time placeholder list and bind order as the outbox delete, but age is
   * createdAtEpochMillis alone, with a strict cutoff.
   */
  override suspend fun deleteTerminalNotifications(
    terminalStateCodes: List<String>,
    beforeEpochMillis: Long,
    batchSize: Int,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        DELETE FROM notification_outbox")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE notificationId IN (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            SELECT notificationId FROM notification_outbox")
    _stringBuilder.append("\n")
    _stringBuilder.append("            WHERE stateCode IN (")
    val _inputSize: Int = terminalStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("              AND createdAtEpochMillis < ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ORDER BY createdAtEpochMillis ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("            LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in terminalStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, batchSize.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }
}
