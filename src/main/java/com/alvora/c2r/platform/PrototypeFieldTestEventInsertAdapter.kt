/*
 * Writes a PrototypeFieldTestEventEntity into prototype_field_test_events through INSERT OR
 * IGNORE. The bind order matches the five-column list in createQuery, so each placeholder must be
 * edited in step with it.
 */
package com.alvora.c2r.platform

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PrototypeFieldTestEventInsertAdapter : EntityInsertAdapter<PrototypeFieldTestEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `prototype_field_test_events` (`eventId`,`eventTypeCode`,`atEpochMillis`,`summary`,`recordId`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PrototypeFieldTestEventEntity) {
    statement.bindText(1, entity.eventId)
    statement.bindText(2, entity.eventTypeCode)
    statement.bindLong(3, entity.atEpochMillis)
    statement.bindText(4, entity.summary)
    val _tmpRecordId: String? = entity.recordId
    // recordId is the only nullable field here; events without one are stored with NULL.
    if (_tmpRecordId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpRecordId)
    }
  }
}
