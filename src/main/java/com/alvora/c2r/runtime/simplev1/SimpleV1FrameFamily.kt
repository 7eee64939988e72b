/*
 * The four frame kinds that a frame reports through its `family` property.
 */
package com.alvora.c2r.runtime.simplev1

enum class SimpleV1FrameFamily {
    OPEN,
    DATA,
    ACK,
    CLOSE
}
