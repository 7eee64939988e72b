/*
 * Lists the kinds of delivery evidence. Each kind carries a lowercase snake_case wire string.
 */
package com.alvora.c2r.core.model

/**
 * wireValue is kept apart from the constant name, so renaming a constant leaves its wire string
 * unchanged.
 */
enum class DeliveryEvidenceType(val wireValue: String) {
    LOCAL_QUEUED("local_queued"),
    NEXT_HOP_CUSTODY("next_hop_custody"),
    FORWARDED("forwarded"),
    DESTINATION_RECEIVED("destination_received"),
    SEEN("seen"),
    GATEWAY_CUSTODY("gateway_custody"),
    SERVER_ACCEPTED("server_accepted"),
    EXTERNAL_ACKNOWLEDGED("external_acknowledged"),
    RETURN_ACK_IN_TRANSIT("return_ack_in_transit"),
    ORIGIN_ACK_RECEIVED("origin_ack_received"),
    EXPIRED("expired"),
}
