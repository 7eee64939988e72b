/*
 * Enumerates three subject kinds: records, delivery facts and field probes.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1SubjectType {
    RECORD,
    DELIVERY_FACT,
    FIELD_PROBE
}
