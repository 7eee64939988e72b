/*
 * Reasons a frame payload can fail to decode, carried by FrameProtocolException.
 */
package com.alvora.c2r.core.protocol

enum class FrameError {
    EMPTY_PAYLOAD,
    OVERSIZED,
    TRUNCATED,
    TRAILING_BYTES,
    DECODER_FAILED,
}
