/*
 * Implements NotificationDao over a RoomDatabase by preparing SQLite statements directly. Two
 * insert adapters, built once in init, hold the INSERT OR IGNORE text and bind entity fields to
 * positional parameters. The query and update methods build their SQL on each call, because their
 * IN lists take one placeholder per list element. They then bind values in the same left-to-right
 * order as the placeholders. Each method runs inside performSuspending and closes its statement in
 * finally, so a failed bind or read still releases it.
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

@Suppress(
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
internal class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every enqueue; it knows the nine outbox columns in insert order.
   */
  private val __insertAdapterOfNotificationOutboxEntity: EntityInsertAdapter<NotificationOutboxEntity>

  private val __insertAdapterOfNotificationHandledIdEntity: EntityInsertAdapter<NotificationHandledIdEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfNotificationOutboxEntity = object :
        EntityInsertAdapter<NotificationOutboxEntity>() {
      // OR IGNORE matches the interface's IGNORE strategy: a conflicting row is skipped, not
      // replaced.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `notification_outbox` (`notificationId`,`recordId`,`categoryCode`,`coalesceKey`,`stateCode`,`createdAtEpochMillis`,`nextAttemptAtEpochMillis`,`attemptCount`,`lastFailureCode`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column order in createQuery; changing
      // one side without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: NotificationOutboxEntity) {
        statement.bindText(1, entity.notificationId)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.categoryCode)
        statement.bindText(4, entity.coalesceKey)
        statement.bindText(5, entity.stateCode)
        statement.bindLong(6, entity.createdAtEpochMillis)
        statement.bindLong(7, entity.nextAttemptAtEpochMillis)
        statement.bindLong(8, entity.attemptCount.toLong())
        // lastFailureCode is the only nullable outbox field, so it alone needs a bindNull branch.
        val _tmpLastFailureCode: String? = entity.lastFailureCode
        if (_tmpLastFailureCode == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastFailureCode)
        }
      }
    }
    this.__insertAdapterOfNotificationHandledIdEntity = object :
        EntityInsertAdapter<NotificationHandledIdEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `notification_handled_ids` (`handledId`,`recordId`,`handledAtEpochMillis`,`expiresAtEpochMillis`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: NotificationHandledIdEntity) {
        statement.bindText(1, entity.handledId)
        statement.bindText(2, entity.recordId)
        statement.bindLong(3, entity.handledAtEpochMillis)
        statement.bindLong(4, entity.expiresAtEpochMillis)
      }
    }
  }

  /**
   * Write path with a writable connection inside a transaction. The result is the new rowid, or -1
   * when OR IGNORE skipped the row, so a caller can tell a duplicate enqueue apart.
   */
  public override suspend fun enqueue(notification: NotificationOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNotificationOutboxEntity.insertAndReturnId(_connection,
        notification)
    _result
  }

  /**
   * Same write path; a conflicting handled row yields -1.
   */
  public override suspend fun markHandled(handled: NotificationHandledIdEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNotificationHandledIdEntity.insertAndReturnId(_connection,
        handled)
    _result
  }

  public override suspend fun wasHandled(handledId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM notification_handled_ids WHERE handledId = ?)"
    // Read-only connection, no transaction. EXISTS yields one row holding 0 or 1, which is read as
    // a Long and compared with 0.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, handledId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // If no row comes back, the ID is reported as not handled.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun readyNotifications(
    readyStateCodes: List<String>,
    nowEpochMillis: Long,
    limit: Int,
  ): List<NotificationOutboxEntity> {
    // The SQL is rebuilt on each call because the IN list needs one ? per state code, so its text
    // depends on readyStateCodes.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM notification_outbox")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE stateCode IN (")
    val _inputSize: Int = readyStateCodes.size
    // For example, two codes give "IN (?,?)". An empty list gives "IN ()", which SQLite accepts
    // and which matches no row, so the result is empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND nextAttemptAtEpochMillis <= ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY createdAtEpochMillis ASC, notificationId ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in readyStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Parameters after the IN list sit at fixed offsets from its size: with two codes, now is
        // ?3 and limit is ?4.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2 + _inputSize
        // In SQLite a negative limit means no upper bound, and zero returns nothing.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once per query rather than assumed from SELECT *;
        // a missing column throws before any row is read.
        val _columnIndexOfNotificationId: Int = getColumnIndexOrThrow(_stmt, "notificationId")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfCategoryCode: Int = getColumnIndexOrThrow(_stmt, "categoryCode")
        val _columnIndexOfCoalesceKey: Int = getColumnIndexOrThrow(_stmt, "coalesceKey")
        val _columnIndexOfStateCode: Int = getColumnIndexOrThrow(_stmt, "stateCode")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextAttemptAtEpochMillis")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "lastFailureCode")
        val _result: MutableList<NotificationOutboxEntity> = mutableListOf()
        // Rows arrive in the SQL order (createdAt, then notificationId) and the list keeps that
        // order; no matching rows gives an empty list.
        while (_stmt.step()) {
          val _item_1: NotificationOutboxEntity
          val _tmpNotificationId: String
          _tmpNotificationId = _stmt.getText(_columnIndexOfNotificationId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpCategoryCode: String
          _tmpCategoryCode = _stmt.getText(_columnIndexOfCategoryCode)
          val _tmpCoalesceKey: String
          _tmpCoalesceKey = _stmt.getText(_columnIndexOfCoalesceKey)
          val _tmpStateCode: String
          _tmpStateCode = _stmt.getText(_columnIndexOfStateCode)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          _item_1 =
              NotificationOutboxEntity(_tmpNotificationId,_tmpRecordId,_tmpCategoryCode,_tmpCoalesceKey,_tmpStateCode,_tmpCreatedAtEpochMillis,_tmpNextAttemptAtEpochMillis,_tmpAttemptCount,_tmpLastFailureCode)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun transition(
    notificationId: String,
    expectedStateCodes: List<String>,
    stateCode: String,
    nextAttemptAtEpochMillis: Long,
    failureCode: String?,
  ): Int {
    // The SQL is also rebuilt on each call for the expectedStateCodes IN list. An empty list makes
    // the WHERE clause false, so nothing changes and the method returns 0.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE notification_outbox")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET stateCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            attemptCount = attemptCount + 1,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            nextAttemptAtEpochMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            lastFailureCode = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE notificationId = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND stateCode IN (")
    val _inputSize: Int = expectedStateCodes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // Writable connection inside a transaction, so the update and the changed-row count read after
    // it use the same connection.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows placeholder order: state is ?1, next attempt ?2, failure ?3 and id ?4,
        // then the expected codes start at ?5. With two codes, they take ?5 and ?6.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stateCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextAttemptAtEpochMillis)
        _argIndex = 3
        // A null failureCode clears any earlier lastFailureCode instead of keeping it.
        if (failureCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, failureCode)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, notificationId)
        _argIndex = 5
        for (_item: String in expectedStateCodes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no result rows, so one step runs it to completion.
        _stmt.step()
        // Counts the rows this UPDATE changed. A result of 0 means no row had that id with an
        // expected state, for example because another caller moved it first.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps from String, Long or Int without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
