/*
 * Writes a PrototypeOpsRecordEntity into prototype_ops_records with INSERT OR IGNORE, binding all
 * sixteen columns by position. createQuery lists the columns and bind fills placeholders 1 to 16
 * in the same order. Reordering one without the other puts values into the wrong columns.
 */
package com.alvora.c2r.platform

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PrototypeOpsRecordInsertAdapter : EntityInsertAdapter<PrototypeOpsRecordEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `prototype_ops_records` (`recordId`,`kindCode`,`originNodeId`,`authorLabel`,`body`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`hopCount`,`maxHops`,`directionCode`,`deliveryStateCode`,`relayEligible`,`gatewayEligible`,`lastPeerNodeId`,`attemptCount`,`failureReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PrototypeOpsRecordEntity) {
    statement.bindText(1, entity.recordId)
    statement.bindText(2, entity.kindCode)
    statement.bindText(3, entity.originNodeId)
    statement.bindText(4, entity.authorLabel)
    statement.bindText(5, entity.body)
    statement.bindLong(6, entity.createdAtEpochMillis)
    statement.bindLong(7, entity.updatedAtEpochMillis)
    // Int fields are widened because SQLiteStatement binds integers only as 64-bit Long.
    statement.bindLong(8, entity.hopCount.toLong())
    statement.bindLong(9, entity.maxHops.toLong())
    statement.bindText(10, entity.directionCode)
    statement.bindText(11, entity.deliveryStateCode)
    // Booleans are stored as 1 or 0, which the DAO filters relayEligible = 1 and gatewayEligible =
    // 1 rely on.
    statement.bindLong(12, if (entity.relayEligible) 1L else 0L)
    statement.bindLong(13, if (entity.gatewayEligible) 1L else 0L)
    val _tmpLastPeerNodeId: String? = entity.lastPeerNodeId
    // lastPeerNodeId and failureReason are the only nullable fields and become SQL NULL when
    // absent. updateRecordState's COALESCE leaves such a NULL in place when it is also passed
    // null.
    if (_tmpLastPeerNodeId == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpLastPeerNodeId)
    }
    statement.bindLong(15, entity.attemptCount.toLong())
    val _tmpFailureReason: String? = entity.failureReason
    if (_tmpFailureReason == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpFailureReason)
    }
  }
}
