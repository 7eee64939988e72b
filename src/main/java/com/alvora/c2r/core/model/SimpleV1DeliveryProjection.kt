/*
 * Works out the delivery state a user sees for one record from delivery facts and outbound work,
 * and merges states so the shown state only moves forward. project checks in order: any READ fact,
 * then the confirmation that matches the record's destination, then whether all of the record's
 * work has ended, and falls back to SENDING.
 */
package com.alvora.c2r.core.model

object SimpleV1DeliveryProjection {
    fun project(
        record: SimpleV1Record,
        facts: Iterable<DeliveryFact>,
        outboundWork: Iterable<OutboundWork>,
    ): UserVisibleDeliveryState {
        // Facts count only when both the record id and the content hash match, so facts for a
        // different content hash under the same id are ignored.
        val recordFacts = facts.filter {
            it.recordId == record.recordId && it.contentHash == record.contentHash
        }
        if (recordFacts.any { it.factType == DeliveryFactType.READ }) {
            return UserVisibleDeliveryState.READ
        }

        // A Node destination needs DESTINATION_STORED and a Server destination needs
        // SERVER_ACCEPTED; a fact of the other kind is ignored here.
        when (record.finalDestination) {
            is OperationalEndpoint.Node -> {
                if (recordFacts.any {
                        it.factType == DeliveryFactType.DESTINATION_STORED
                    }
                ) {
                    return UserVisibleDeliveryState.DELIVERED
                }
            }
            OperationalEndpoint.Server -> {
                if (recordFacts.any { it.factType == DeliveryFactType.SERVER_ACCEPTED }) {
                    return UserVisibleDeliveryState.SENT_TO_SERVER
                }
            }
        }

        val recordWork = outboundWork.filter {
            val subject = it.subject
            subject is OutboundSubject.Record && subject.recordId == record.recordId
        }
        // FAILED needs at least one work item, and every item must be EXPIRED or CANCELLED; a
        // record with no work at all stays SENDING.
        if (
            recordWork.isNotEmpty() &&
            recordWork.all {
                it.state == OutboundWorkState.EXPIRED ||
                    it.state == OutboundWorkState.CANCELLED
            }
        ) {
            return UserVisibleDeliveryState.FAILED
        }

        return UserVisibleDeliveryState.SENDING
    }

    fun advance(
        current: UserVisibleDeliveryState,
        candidate: UserVisibleDeliveryState,
    ): UserVisibleDeliveryState {
        // Equal ranks keep current, so DELIVERED and SENT_TO_SERVER never replace each other;
        // current FAILED (1) against candidate SENDING (0) stays FAILED.
        return if (candidate.rank() > current.rank()) candidate else current
    }

    private fun UserVisibleDeliveryState.rank(): Int {
        return when (this) {
            UserVisibleDeliveryState.SENDING -> 0
            UserVisibleDeliveryState.FAILED -> 1
            UserVisibleDeliveryState.SENT_TO_SERVER,
            UserVisibleDeliveryState.DELIVERED,
            -> 2
            UserVisibleDeliveryState.READ -> 3
        }
    }
}
