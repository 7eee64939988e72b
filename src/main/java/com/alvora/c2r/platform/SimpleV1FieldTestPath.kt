/*
 * Maps each Field Test path between the text a user types, the exact token carried on the wire,
 * and the label and roles written into evidence.
 */
package com.alvora.c2r.platform

import java.util.Locale

enum class SimpleV1FieldTestPath(
    val displayName: String,
    val wireToken: String
) {
    DIRECT(displayName = "Direct", wireToken = "DIRECT"),
    SERVER_ACK(displayName = "Server ACK", wireToken = "SERVER_ACK");

    /**
     * On the SERVER_ACK path the receiving end records itself as "gateway".
     */
    val receiverRole: String
        get() = if (this == SERVER_ACK) "gateway" else "receiver"

    val senderAcknowledgementEvent: String
        get() = if (this == SERVER_ACK) "TRANSIT_ACK_RECEIVED" else "DESTINATION_ACK_RECEIVED"

    companion object {
        /**
         * Input is trimmed and lower-cased with Locale.ROOT, so " Server_ACK " gives SERVER_ACK.
         * Unknown text returns null.
         */
        fun fromUserPath(value: String): SimpleV1FieldTestPath? {
            return when (value.trim().lowercase(Locale.ROOT)) {
                "direct" -> DIRECT
                "server ack", "server_ack", "server" -> SERVER_ACK
                else -> null
            }
        }

        /**
         * The token must match exactly, case included, and an unknown token throws instead of
         * returning null.
         */
        fun fromWireToken(value: String): SimpleV1FieldTestPath =
            entries.firstOrNull { it.wireToken == value }
                ?: throw IllegalArgumentException("unsupported Field Test path token")
    }
}
