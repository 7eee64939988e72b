/*
 * Shared names for the operational records, delivery facts, outbound work and migration-state
 * stores.
 */
package com.alvora.c2r.data.local

object DatabaseNames {
    const val OPERATIONAL_RECORDS = "operational_records"
    const val DELIVERY_FACTS = "delivery_facts"
    const val OUTBOUND_WORK = "outbound_work"
    const val OPERATIONAL_MIGRATION_STATE = "operational_migration_state"
}
