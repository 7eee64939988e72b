/*
 * Tags the subject kinds, each paired with a lowercase wireValue string.
 */
package com.alvora.c2r.core.model

enum class OutboundSubjectType(val wireValue: String) {
    RECORD("record"),
    FACT("fact"),
}
