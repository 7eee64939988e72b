/*
 * Room DAO over the four tables. It provides conflict-ignoring inserts, counts for summaries,
 * candidate lists for mesh relay, gateway and server upload, field-test event reads, and state
 * updates. The candidate queries leave out GATEWAY_READY records, and markRecordsGatewayReady sets
 * that state, so marked records drop out of later lists. The unread queries exclude READ, which
 * markRecordsRead sets. Every method suspends, so callers run it from a coroutine.
 */
package com.alvora.c2r.platform

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrototypeOpsDao {
    /**
     * The insert methods return the new row id, or -1 when IGNORE skipped a conflicting row, so a
     * duplicate can be told apart from a fresh insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecord(record: PrototypeOpsRecordEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDeliveryEvent(event: PrototypeDeliveryEventEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertGatewayBatch(batch: PrototypeGatewayBatchEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFieldTestEvent(event: PrototypeFieldTestEventEntity): Long

    @Query("SELECT COUNT(*) FROM prototype_ops_records")
    suspend fun countRecords(): Long

    /**
     * This is an exact string match, so an unknown state code simply yields 0.
     */
    @Query("SELECT COUNT(*) FROM prototype_ops_records WHERE deliveryStateCode = :stateCode")
    suspend fun countState(stateCode: String): Int

    /**
     * Counts QUEUED and RELAY_PENDING records only; delivered, failed and gateway records are not
     * included.
     */
    @Query(
        "SELECT COUNT(*) FROM prototype_ops_records WHERE deliveryStateCode IN ('QUEUED', 'RELAY_PENDING')",
    )
    suspend fun countQueued(): Int

    @Query("SELECT COUNT(*) FROM prototype_ops_records WHERE deliveryStateCode = 'GATEWAY_PENDING'")
    suspend fun countGatewayPending(): Int

    /**
     * Rows come newest update first, and ties on updatedAtEpochMillis go to the larger hopCount.
     */
    @Query("SELECT * FROM prototype_ops_records ORDER BY updatedAtEpochMillis DESC, hopCount DESC LIMIT :limit")
    suspend fun recentRecords(limit: Int): List<PrototypeOpsRecordEntity>

    @Query("SELECT * FROM prototype_ops_records WHERE recordId = :recordId")
    suspend fun getRecord(recordId: String): PrototypeOpsRecordEntity?

    @Query(
        "SELECT * FROM prototype_ops_records WHERE recordId > :afterRecordId ORDER BY recordId ASC LIMIT :limit",
    )
    /**
     * This is keyset paging: pass the last recordId of the previous page. The strict > with
     * ascending recordId order means a stable table yields no repeated rows, and an empty page
     * means the end.
     */
    suspend fun migrationRecordPage(
        afterRecordId: String,
        limit: Int,
    ): List<PrototypeOpsRecordEntity>

    /**
     * Outbound text rows stay candidates until markRecordsGatewayReady moves them to
     * GATEWAY_READY.
     */
    @Query("SELECT * FROM prototype_ops_records WHERE kindCode = 'text' AND directionCode = 'outbound' AND deliveryStateCode != 'GATEWAY_READY' ORDER BY updatedAtEpochMillis DESC, hopCount DESC LIMIT :limit")
    suspend fun serverChatUploadCandidates(limit: Int): List<PrototypeOpsRecordEntity>

    /**
     * Same as the outbound query, but only for inbound text that is also relayEligible, stored as
     * 1 or 0.
     */
    @Query("SELECT * FROM prototype_ops_records WHERE kindCode = 'text' AND directionCode = 'inbound' AND relayEligible = 1 AND deliveryStateCode != 'GATEWAY_READY' ORDER BY updatedAtEpochMillis DESC, hopCount DESC LIMIT :limit")
    suspend fun serverInboundReceiptCandidates(limit: Int): List<PrototypeOpsRecordEntity>

    /**
     * Only QUEUED, SENDING and FAILED relayable rows qualify, ordered by hopCount alone with no
     * time tie-break.
     */
    @Query("SELECT * FROM prototype_ops_records WHERE relayEligible = 1 AND deliveryStateCode IN ('QUEUED', 'SENDING', 'FAILED') ORDER BY hopCount DESC LIMIT :limit")
    suspend fun pendingMeshFrames(limit: Int): List<PrototypeOpsRecordEntity>

    /**
     * markRecordsGatewayReady both clears gatewayEligible and sets GATEWAY_READY, so either
     * condition removes a marked row.
     */
    @Query("SELECT * FROM prototype_ops_records WHERE gatewayEligible = 1 AND deliveryStateCode != 'GATEWAY_READY' ORDER BY updatedAtEpochMillis DESC, hopCount DESC LIMIT :limit")
    suspend fun gatewayCandidates(limit: Int): List<PrototypeOpsRecordEntity>

    /**
     * Returns null when no batch has been stored.
     */
    @Query("SELECT * FROM prototype_gateway_batches ORDER BY createdAtEpochMillis DESC LIMIT 1")
    suspend fun latestGatewayBatch(): PrototypeGatewayBatchEntity?

    @Query("SELECT COUNT(*) FROM prototype_field_test_events")
    suspend fun countFieldTestEvents(): Int

    /**
     * Each distinct non-null recordId counts once; for example, events with recordIds s1, s1, s2
     * and null give 2.
     */
    @Query("SELECT COUNT(DISTINCT recordId) FROM prototype_field_test_events WHERE recordId IS NOT NULL")
    suspend fun countFieldTestSessions(): Int

    /**
     * Returns every field-test event, oldest first, with no recordId filter.
     */
    @Query("SELECT * FROM prototype_field_test_events ORDER BY atEpochMillis ASC")
    suspend fun uploadableFieldTestEvents(): List<PrototypeFieldTestEventEntity>

    /**
     * sessionId is compared against the recordId column.
     */
    @Query("SELECT * FROM prototype_field_test_events WHERE recordId = :sessionId ORDER BY atEpochMillis ASC")
    suspend fun fieldTestEventsForSession(sessionId: String): List<PrototypeFieldTestEventEntity>

    @Query("SELECT COUNT(*) FROM prototype_field_test_events WHERE recordId IS NOT NULL")
    suspend fun countUploadableFieldTestEvents(): Int

    /**
     * An empty table yields 0.
     */
    @Query("SELECT MAX(createdAtEpochMillis) FROM prototype_ops_records")
    suspend fun latestRecordCreatedAtEpochMillis(): Long

    /**
     * Room fills PrototypeUnreadTextCount by the column names recordId and unreadCount. Groups are
     * ordered by their newest createdAtEpochMillis.
     */
    @Query(
        "SELECT recordId, COUNT(*) AS unreadCount FROM prototype_ops_records " +
            "WHERE kindCode = 'text' AND directionCode = 'inbound' AND deliveryStateCode != 'READ' " +
            "GROUP BY recordId ORDER BY MAX(createdAtEpochMillis) DESC",
    )
    suspend fun unreadInboundTextCounts(): List<PrototypeUnreadTextCount>

    @Query(
        "SELECT recordId FROM prototype_ops_records " +
            "WHERE kindCode = 'text' AND directionCode = 'inbound' " +
            "AND (originNodeId = :peerNodeId OR authorLabel = :peerNodeId) " +
            "AND deliveryStateCode != 'READ'",
    )
    /**
     * A peer matches on either originNodeId or authorLabel. The returned ids suit markRecordsRead.
     */
    suspend fun unreadInboundTextRecordIds(peerNodeId: String): List<String>

    @Query(
        "UPDATE prototype_ops_records " +
            "SET deliveryStateCode = :stateCode, updatedAtEpochMillis = :updatedAtEpochMillis, " +
            "lastPeerNodeId = COALESCE(:peerNodeId, lastPeerNodeId), " +
            "failureReason = COALESCE(:failureReason, failureReason) " +
            "WHERE recordId = :recordId",
    )
    /**
     * COALESCE keeps the stored lastPeerNodeId and failureReason when null is passed, so null
     * means leave unchanged. The method returns the number of updated rows, which is 0 for an
     * unknown recordId.
     */
    suspend fun updateRecordState(
        recordId: String,
        stateCode: String,
        updatedAtEpochMillis: Long,
        peerNodeId: String?,
        failureReason: String?,
    ): Int

    @Query(
        "UPDATE prototype_ops_records " +
            "SET deliveryStateCode = :stateCode, updatedAtEpochMillis = :updatedAtEpochMillis, " +
            "lastPeerNodeId = COALESCE(:peerNodeId, lastPeerNodeId), " +
            "failureReason = :failureReason, " +
            "attemptCount = attemptCount + 1 " +
            "WHERE recordId = :recordId",
    )
    /**
     * Unlike updateRecordState, failureReason is overwritten, and a null clears it. attemptCount
     * also rises by one, for example from 2 to 3.
     */
    suspend fun updateRecordFailure(
        recordId: String,
        stateCode: String,
        updatedAtEpochMillis: Long,
        peerNodeId: String?,
        failureReason: String?,
    ): Int

    @Query(
        "UPDATE prototype_ops_records " +
            "SET deliveryStateCode = 'GATEWAY_READY', gatewayEligible = 0, updatedAtEpochMillis = :updatedAtEpochMillis " +
            "WHERE recordId IN (:recordIds)",
    )
    /**
     * Room expands the list into IN placeholders. The state change and the flag clear happen in
     * one statement, and the method returns the number of rows changed.
     */
    suspend fun markRecordsGatewayReady(
        recordIds: List<String>,
        updatedAtEpochMillis: Long,
    ): Int

    @Query(
        "UPDATE prototype_ops_records " +
            "SET deliveryStateCode = 'READ', updatedAtEpochMillis = :updatedAtEpochMillis " +
            "WHERE recordId IN (:recordIds) AND deliveryStateCode != 'READ'",
    )
    /**
     * The != 'READ' guard skips rows that are already read, so their updatedAtEpochMillis stays.
     * For ids a and b with a already READ, the method returns 1.
     */
    suspend fun markRecordsRead(
        recordIds: List<String>,
        updatedAtEpochMillis: Long,
    ): Int

    /**
     * Deletes every field-test event and returns how many rows were removed.
     */
    @Query("DELETE FROM prototype_field_test_events")
    suspend fun clearFieldTestEvents(): Int
}
