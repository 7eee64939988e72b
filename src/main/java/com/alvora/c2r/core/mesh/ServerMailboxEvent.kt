/*
 * Defines the closed set of facts a server can record about one mail item, and each fact exposes
 * the same five fields: fact id, item id, record id, record hash and observation time.
 * ServerAccepted and CourierStored have private constructors, so callers build them through their
 * `of` factories. DestinationStored and Read wrap an existing fact and forward its fields.
 * ServerMailboxItemState.evolve stores every applied event keyed by its factId.
 */
package com.alvora.c2r.core.mesh

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.RecordId

sealed interface ServerMailboxEvent {
    val factId: MailboxFactId
    val itemId: MailItemId
    val recordId: RecordId
    val recordHash: ContentHash
    val observedAt: EpochMillis

    data class ServerAccepted private constructor(
        override val factId: MailboxFactId,
        override val itemId: MailItemId,
        override val recordId: RecordId,
        override val recordHash: ContentHash,
        override val observedAt: EpochMillis,
    ) : ServerMailboxEvent {
        companion object {
            fun of(
                factId: MailboxFactId,
                itemId: MailItemId,
                recordId: RecordId,
                recordHash: ContentHash,
                observedAt: EpochMillis,
            ): ServerAccepted = ServerAccepted(factId, itemId, recordId, recordHash, observedAt)
        }
    }

    /**
     * Unlike the other variants, this one also records which gateway node holds the courier copy.
     */
    data class CourierStored private constructor(
        override val factId: MailboxFactId,
        override val itemId: MailItemId,
        override val recordId: RecordId,
        override val recordHash: ContentHash,
        val gatewayNodeId: NodeId,
        override val observedAt: EpochMillis,
    ) : ServerMailboxEvent {
        companion object {
            fun of(
                factId: MailboxFactId,
                itemId: MailItemId,
                recordId: RecordId,
                recordHash: ContentHash,
                gatewayNodeId: NodeId,
                observedAt: EpochMillis,
            ): CourierStored = CourierStored(factId, itemId, recordId, recordHash, gatewayNodeId, observedAt)
        }
    }

    /** Exposes the wrapped destination fact's fields as event fields. */
    data class DestinationStored(
        val fact: MailboxDestinationStoredFact,
    ) : ServerMailboxEvent {
        /**
         * These are getters, not constructor properties, so the generated equals and hashCode
         * compare only the wrapped fact, and each read reflects that fact.
         */
        override val factId: MailboxFactId get() = fact.factId
        override val itemId: MailItemId get() = fact.itemId
        override val recordId: RecordId get() = fact.recordId
        override val recordHash: ContentHash get() = fact.recordHash
        override val observedAt: EpochMillis get() = fact.observedAt
    }

    /** Exposes the wrapped read fact's fields as event fields. */
    data class Read(
        val fact: MailboxReadFact,
    ) : ServerMailboxEvent {
        /**
         * The same forwarding applies here, so two Read events are equal exactly when their
         * wrapped facts are equal.
         */
        override val factId: MailboxFactId get() = fact.factId
        override val itemId: MailItemId get() = fact.itemId
        override val recordId: RecordId get() = fact.recordId
        override val recordHash: ContentHash get() = fact.recordHash
        override val observedAt: EpochMillis get() = fact.observedAt
    }
}
