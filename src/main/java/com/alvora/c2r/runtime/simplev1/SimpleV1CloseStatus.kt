/*
 * Outcomes a CLOSE frame can report; only ABORT requires a reason code.
 */
package com.alvora.c2r.runtime.simplev1

public enum class SimpleV1CloseStatus {
    DONE,
    PARTIAL,
    ABORT,
}
