/*
 * States a prototype message can be in, from queued through read, gateway and server stages, retry
 * and failure.
 */
package com.alvora.c2r.platform

enum class PrototypeDeliveryState {
    QUEUED,
    SENT_TO_PEER,
    RECEIVED,
    RELAY_PENDING,
    FORWARDED,
    DIRECT_DELIVERED,
    READ,
    GATEWAY_READY,
    GATEWAY_EXPORTED,
    SERVER_ACCEPTED,
    RETRY_PENDING,
    FAILED,
}
