/*
 * How the receiver handles an inbound frame: commit data before acking, or accept acks and closes
 * without replying.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1InboundAction {
    COMMIT_DATA_THEN_ACK,
    ACK_CORRELATED_NO_REPLY,
    CLOSE_ADVISORY_NO_REPLY
}
