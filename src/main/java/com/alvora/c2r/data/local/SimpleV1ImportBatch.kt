/*
 * Groups the four kinds of records that are imported together. Construction fails for any batch
 * with a list longer than MAX_IMPORT_BATCH_ITEMS.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record

data class SimpleV1ImportBatch(
    val records: List<SimpleV1Record>,
    val deliveryFacts: List<DeliveryFact>,
    val outboundWork: List<OutboundWork>,
    val missionRevisions: List<MissionRevision>
) {
    /**
     * Each list is checked on its own, so a valid batch may hold up to four times the limit in
     * total. Empty lists pass, and a failing check throws IllegalArgumentException.
     */
    init {
        require(records.size <= MAX_IMPORT_BATCH_ITEMS) {
            "record import batch exceeds 500 items"
        }
        require(deliveryFacts.size <= MAX_IMPORT_BATCH_ITEMS) {
            "delivery fact import batch exceeds 500 items"
        }
        require(outboundWork.size <= MAX_IMPORT_BATCH_ITEMS) {
            "outbound work import batch exceeds 500 items"
        }
        require(missionRevisions.size <= MAX_IMPORT_BATCH_ITEMS) {
            "mission revision import batch exceeds 500 items"
        }
    }
}
