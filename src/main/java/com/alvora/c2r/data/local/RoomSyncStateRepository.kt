package com.alvora.c2r.data.local

import androidx.room.withTransaction

import com.alvora.c2r.core.mesh.SyncCursor
import com.alvora.c2r.core.mesh.SyncCursorKey
import com.alvora.c2r.core.mesh.SyncPeerState
import com.alvora.c2r.core.mesh.SyncStateRepository
import com.alvora.c2r.core.model.NodeId

class RoomSyncStateRepository(
    private val database: OperationalDatabase
) : SyncStateRepository {
    /**
     * Looks up by the raw values of peer, origin node and incarnation, and returns null when no
     * row matches.
     */
    override suspend fun getCursor(key: SyncCursorKey): SyncCursor? =
        database.syncStateDao().getCursor(key.peerNodeId.value, key.originNodeId.value, key.incarnationId.value)?.toDomain()

    override suspend fun putCursor(cursor: SyncCursor) {
        val entity = cursor.toEntity()
        database.withTransaction {
            val dao = database.syncStateDao()
            // Tries a plain insert first. Only when the DAO reports the insert as ignored does the
            // code fall back to updating the existing row.
            if (dao.insertCursor(entity) == INSERT_IGNORED) {
                val advanced = dao.advanceCursor(
                    peerNodeId = entity.peerNodeId,
                    originNodeId = entity.originNodeId,
                    originIncarnationId = entity.originIncarnationId,
                    contiguousSequence = entity.contiguousSequence,
                    summaryHash = entity.summaryHash,
                    updatedAtEpochMillis = entity.updatedAtEpochMillis
                )
                // advanceCursor returns how many rows it changed, so zero means its update did not
                // apply.
                if (advanced == 0) {
                    // The cursor row already exists and did not advance; touch it instead.
                    dao.touchCursor(
                        peerNodeId = entity.peerNodeId,
                        originNodeId = entity.originNodeId,
                        originIncarnationId = entity.originIncarnationId,
                        contiguousSequence = entity.contiguousSequence,
                        updatedAtEpochMillis = entity.updatedAtEpochMillis
                    )
                }
            }
        }
    }

    override suspend fun getPeerState(peerNodeId: NodeId): SyncPeerState? =
        database.syncStateDao().getPeerState(peerNodeId.value)?.toDomain()

    override suspend fun putPeerState(state: SyncPeerState) {
        val entity = state.toEntity()
        database.withTransaction {
            val dao = database.syncStateDao()
            val current = dao.getPeerState(entity.peerNodeId)
            // The newer timestamp wins, and ties overwrite: a stored 100 is replaced by an
            // incoming 100, while an incoming 99 is dropped without error.
            if (current == null || current.updatedAtEpochMillis <= entity.updatedAtEpochMillis) {
                dao.upsertPeerState(entity)
            }
        }
    }
}
