package com.alvora.c2r.runtime.simplev1

/**
 * Hard caps for protocol C2RS1. REQUIRED_WIRE_LIMITS copies six of these values, so a change here
 * changes the wire limits too.
 */
object SimpleV1ProtocolLimits {
    const val VERSION: String = "C2RS1"
    const val MAX_SESSION_MILLIS: Long = 8_000
    const val MAX_CONTROL_FRAME_BYTES: Int = 32 * 1_024
    const val MAX_DATA_BODY_BYTES: Int = 64 * 1_024
    const val MAX_DATA_ITEMS: Int = 24
    /**
     * Caps the total across all items. 24 items of 64 KiB each would be 1.5 MiB, so this 256 KiB
     * total is reached first.
     */
    const val MAX_DATA_BYTES: Int = 256 * 1_024
    const val MAX_MANIFEST_ITEMS: Int = 24
    const val MAX_ID_LENGTH: Int = 128
    const val MAX_NODE_ID_LENGTH: Int = 80
    const val MAX_TYPE_LENGTH: Int = 48
    const val MAX_CLOSE_REASON_LENGTH: Int = 64
    /**
     * Records accept maxHops only in 1..64.
     */
    const val MAX_HOPS: Int = 64

    /**
     * Largest data frame, 135168 bytes (132 KiB).
     */
    const val MAX_DATA_FRAME_BYTES: Int = 132 * 1_024

    /**
     * Deadline for an acknowledgement, in milliseconds.
     */
    const val ACK_DEADLINE_MILLIS: Long = 2_000

    /**
     * Largest payload of a field probe.
     */
    const val MAX_FIELD_PROBE_PAYLOAD_BYTES: Int = 32 * 1_024

    /**
     * Wire limits built from the protocol limits above.
     */
    val REQUIRED_WIRE_LIMITS = SimpleV1WireLimits(
        maxDataItems = MAX_DATA_ITEMS,
        maxDataBytes = MAX_DATA_BYTES,
        maxSessionMillis = MAX_SESSION_MILLIS,
        maxControlFrameBytes = MAX_CONTROL_FRAME_BYTES,
        maxDataBodyBytes = MAX_DATA_BODY_BYTES,
        ackDeadlineMillis = ACK_DEADLINE_MILLIS
    )
}
