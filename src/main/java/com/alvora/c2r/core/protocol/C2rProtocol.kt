package com.alvora.c2r.core.protocol

/** Protocol constants. */
public object C2rProtocol {
    /** Wire name of the protocol. */
    public const val WIRE_NAME: String = "c2r_sync_v1"

    /** Protocol version implemented by this build. */
    public val current: ProtocolVersion = ProtocolVersion(major = 1, minor = 0)

    /** Version ranges this build supports. */
    public val supported: List<ProtocolRange> = listOf(
        ProtocolRange(
            major = 1,
            minimumMinor = 0,
            maximumMinor = 0
        )
    )
}
