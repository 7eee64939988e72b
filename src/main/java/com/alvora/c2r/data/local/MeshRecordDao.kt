/*
 * Room data-access interface over the mesh_envelopes table. It inserts envelopes, looks them up by
 * recordId or by origin triple, pages each origin's sequence forward, and exposes a live feed of
 * the newest records of one type.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MeshRecordDao {
    /**
     * With ABORT, an insert that breaks a uniqueness constraint throws instead of replacing the
     * stored envelope. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEnvelope(envelope: MeshEnvelopeEntity): Long

    /**
     * Returns null when no envelope has this recordId.
     */
    @Query("SELECT * FROM mesh_envelopes WHERE recordId = :recordId")
    suspend fun getEnvelope(recordId: String): MeshEnvelopeEntity?

    @Query("SELECT 1 FROM mesh_envelopes WHERE recordId = :recordId")
    suspend fun contains(recordId: String): Boolean

    /**
     * Returns null when the record is absent.
     */
    @Query("SELECT recordHash FROM mesh_envelopes WHERE recordId = :recordId")
    suspend fun getRecordHash(recordId: String): String?

    @Query("SELECT COUNT(*) FROM mesh_envelopes")
    suspend fun count(): Long

    /**
     * Keyset paging: pass the last originSequence seen as afterSequence. For example,
     * afterSequence 10 and limit 3 yields up to sequences 11, 12, 13. A null nowEpochMillis turns
     * off expiry filtering, rows with no expiry are always kept, and handoff receipts are never
     * returned.
     */
    @Query(
        """
        SELECT * FROM mesh_envelopes
        WHERE originNodeId = :originNodeId
          AND originIncarnationId = :originIncarnationId
          AND originSequence > :afterSequence
          AND recordTypeCode != 'storeForwardHandoffReceipt'
          AND (:nowEpochMillis IS NULL OR expiresAtEpochMillis IS NULL OR expiresAtEpochMillis > :nowEpochMillis)
        ORDER BY originSequence ASC
        LIMIT :limit
        """,
    )
    suspend fun pageByOrigin(
        originNodeId: String,
        originIncarnationId: String,
        afterSequence: Long,
        nowEpochMillis: Long?,
        limit: Int,
    ): List<MeshEnvelopeEntity>

    @Query(
        """
        SELECT * FROM mesh_envelopes
        WHERE originNodeId = :originNodeId
          AND originIncarnationId = :originIncarnationId
          AND originSequence = :originSequence
        """,
    )
    /**
     * Returns null when no envelope holds this origin node, incarnation and sequence.
     */
    suspend fun getEnvelopeByOriginSequence(
        originNodeId: String,
        originIncarnationId: String,
        originSequence: Long,
    ): MeshEnvelopeEntity?

    @Query(
        """
        SELECT * FROM mesh_envelopes
        WHERE recordId IN (:recordIds)
        ORDER BY originNodeId, originIncarnationId, originSequence
        LIMIT :limit
        """,
    )
    /**
     * Results follow origin order, not the order of recordIds. Unknown ids are simply missing, and
     * limit caps the total.
     */
    suspend fun getByIds(
        recordIds: List<String>,
        limit: Int,
    ): List<MeshEnvelopeEntity>

    @Query(
        """
        SELECT * FROM mesh_envelopes
        WHERE recordTypeCode = :recordTypeCode
        ORDER BY createdAtEpochMillis DESC, recordId ASC
        LIMIT :limit
        """,
    )
    /**
     * Room re-emits when the table changes. recordId breaks creation-time ties so the order stays
     * stable.
     */
    fun observeRecentByType(
        recordTypeCode: String,
        limit: Int,
    ): Flow<List<MeshEnvelopeEntity>>
}
