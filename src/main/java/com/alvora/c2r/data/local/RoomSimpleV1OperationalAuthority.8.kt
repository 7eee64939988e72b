package com.alvora.c2r.data.local

import androidx.room.withTransaction
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MeshNodeId
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OperationalRecordId
import com.alvora.c2r.core.model.OutboundSubjectType
import com.alvora.c2r.core.model.SimpleV1DeliveryProjection
import com.alvora.c2r.core.model.UserVisibleDeliveryState

class RoomSimpleV1OperationalAuthority internal constructor(
    private val database: OperationalDatabase,
) : SimpleV1OperationalAuthority {
    // Reads the record, its delivery facts and its outbound work in one transaction.
    override suspend fun deliveryState(recordId: OperationalRecordId): UserVisibleDeliveryState? =
        database.withTransaction {
            // An unknown record yields null before facts or work are read.
            val record = database.operationalRecordV1Dao().get(recordId.value)?.toDomain()
                ?: return@withTransaction null
            // The projection sees at most 1000 facts and 1000 outbound work items, the same cap
            // that factsForRecord enforces.
            SimpleV1DeliveryProjection.project(
                record = record,
                facts = database.deliveryFactV1Dao().forRecord(recordId.value, 1000).map { it.toDomain() },
                work = database.outboundWorkV1Dao()
                    .forRecord(OutboundSubjectType.RECORD.wireValue, recordId.value, 1000)
                    .map { it.toDomain() },
            )
        }

    override suspend fun factsForRecord(
        recordId: OperationalRecordId,
        limit: Int,
    ): List<DeliveryFact> {
        // Zero, negative or over-1000 limits throw IllegalArgumentException before any query runs.
        require(limit in 1..1000) { "delivery fact limit must be in 1..1000" }
        return database.deliveryFactV1Dao()
            .forRecord(recordId.value, limit)
            .map { it.toDomain() }
    }

    /**
     * A single DAO read with no transaction, and null when the mission has no current revision.
     */
    override suspend fun currentMissionRevision(missionId: MissionId): MissionRevision? =
        database.missionRevisionV1Dao().current(missionId.value)?.toDomain()

    override suspend fun currentMissionForRescue(
        rescueNodeId: MeshNodeId,
    ): MissionRevision? =
        database.missionRevisionV1Dao().currentForRescue(rescueNodeId.value)?.toDomain()

}
