/*
 * Writes a PrototypeGatewayBatchEntity into prototype_gateway_batches with INSERT OR IGNORE. A row
 * that breaks a uniqueness constraint is skipped without error. Placeholders 1 to 7 follow the
 * createQuery column order.
 */
package com.alvora.c2r.platform

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PrototypeGatewayBatchInsertAdapter : EntityInsertAdapter<PrototypeGatewayBatchEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `prototype_gateway_batches` (`batchId`,`createdAtEpochMillis`,`recordCount`,`statusCode`,`payloadPreviewHash`,`payloadJson`,`failureReason`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PrototypeGatewayBatchEntity) {
    statement.bindText(1, entity.batchId)
    statement.bindLong(2, entity.createdAtEpochMillis)
    // The Int count is widened because SQLiteStatement binds integers only as Long.
    statement.bindLong(3, entity.recordCount.toLong())
    statement.bindText(4, entity.statusCode)
    statement.bindText(5, entity.payloadPreviewHash)
    statement.bindText(6, entity.payloadJson)
    val _tmpFailureReason: String? = entity.failureReason
    // A batch without a failure is stored with a NULL failureReason.
    if (_tmpFailureReason == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpFailureReason)
    }
  }
}
