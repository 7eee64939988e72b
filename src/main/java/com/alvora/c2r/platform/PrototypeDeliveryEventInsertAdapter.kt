/*
 * Writes a PrototypeDeliveryEventEntity as one row of prototype_delivery_events through a
 * positional INSERT OR IGNORE. The createQuery column list and the bind placeholders 1 to 6 follow
 * the same order, so a column must be added or moved in both together.
 */
package com.alvora.c2r.platform

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PrototypeDeliveryEventInsertAdapter : EntityInsertAdapter<PrototypeDeliveryEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `prototype_delivery_events` (`eventId`,`recordId`,`eventTypeCode`,`peerNodeId`,`atEpochMillis`,`detail`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PrototypeDeliveryEventEntity) {
    statement.bindText(1, entity.eventId)
    val _tmpRecordId: String? = entity.recordId
    // recordId and peerNodeId are nullable, so a missing value is bound as SQL NULL instead of
    // text.
    if (_tmpRecordId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpRecordId)
    }
    statement.bindText(3, entity.eventTypeCode)
    val _tmpPeerNodeId: String? = entity.peerNodeId
    if (_tmpPeerNodeId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpPeerNodeId)
    }
    statement.bindLong(5, entity.atEpochMillis)
    statement.bindText(6, entity.detail)
  }
}
