/*
 * Models the subject of an outbound item as either a fact keyed by a receipt or a record, each
 * giving its type and string id.
 */
package com.alvora.c2r.core.model

sealed interface OutboundSubject {
    val type: OutboundSubjectType
    val canonicalId: String

    data class Fact(
        val receiptId: ReceiptId,
    ) : OutboundSubject {
        override val type = OutboundSubjectType.FACT
        override val canonicalId: String = receiptId.value
    }

    data class Record(
        val recordId: RecordId,
    ) : OutboundSubject {
        override val type = OutboundSubjectType.RECORD
        override val canonicalId: String = recordId.value
    }
}
