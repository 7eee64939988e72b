/*
 * Events a field-test quantum records; only the first two change its counters.
 */
package com.alvora.c2r.core.routing

enum class FieldTestProgressEvent {
    ACTUAL_DATA_SENT,
    ACTUAL_ACK_RECEIVED,
    CONNECT_FAILED,
    ACK_TIMEOUT,
}
