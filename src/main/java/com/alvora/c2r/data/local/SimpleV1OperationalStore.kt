/*
 * Exposes the SimpleV1OperationalAuthority calls by delegating each one to the given authority
 * object, while it also owns an operational database that is released when the store is closed.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactCommitConfirmation
import com.alvora.c2r.core.model.MigrationDatasetSummary
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OperationalMigrationState
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.model.UserVisibleDeliveryState

class SimpleV1OperationalStore internal constructor(
    private val database: OperationalDatabase,
    authority: SimpleV1OperationalAuthority,
) : SimpleV1OperationalAuthority by authority, AutoCloseable {
    /**
     * Closing releases only the database; the delegated authority receives no close call here.
     */
    override fun close() {
        database.close()
    }
}
