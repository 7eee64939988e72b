/*
 * IllegalArgumentException that carries a FrameError code along with its message.
 */
package com.alvora.c2r.core.protocol

class FrameProtocolException(
    val error: FrameError,
    message: String,
) : IllegalArgumentException(message)
