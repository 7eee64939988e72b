/*
 * Two modes, each carrying a wire string equal to its constant name.
 */
package com.alvora.c2r.runtime

enum class PrototypeFieldTestMode(
    val wireValue: String
) {
    DIRECT("DIRECT"),
    SERVER_ACK("SERVER_ACK")
}
