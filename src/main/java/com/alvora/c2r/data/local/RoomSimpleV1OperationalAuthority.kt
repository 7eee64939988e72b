package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record

class RoomSimpleV1OperationalAuthority(
    private val database: OperationalDatabase,
    private val clock: Clock,
) : SimpleV1OperationalAuthority {
    /**
     * A null row from the DAO is passed on as null, not an error.
     */
    override suspend fun record(recordId: String): SimpleV1Record? =
        database.operationalRecordV1Dao().get(recordId)?.toDomain()

    override suspend fun deliveryFact(receiptId: String): DeliveryFact? =
        database.deliveryFactV1Dao().get(receiptId)?.toDomain()
    override suspend fun outboundWork(workId: String): OutboundWork? =
        database.outboundWorkV1Dao().get(workId)?.toDomain()

    override suspend fun recentRecords(limit: Int): List<SimpleV1Record> {
        // Limits outside 1..1000 throw IllegalArgumentException before any query runs, so zero,
        // negative or oversized reads never reach the DAO.
        require(limit in 1..1_000) { "recent record limit must be in 1..1000" }
        return database.operationalRecordV1Dao().recent(limit).map { it.toDomain() }
    }

}
