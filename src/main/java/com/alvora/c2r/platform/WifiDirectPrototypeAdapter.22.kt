package com.alvora.c2r.platform

import com.alvora.c2r.core.routing.MessageLayer
import com.alvora.c2r.runtime.simplev1.SimpleV1PeerRole

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Urgent first, then overdue, then by layer, larger wait buckets first, then stable keys.
internal val simpleV1ProposalOrder = compareBy<SimpleV1Advertisement>(
    { if (it.layer == SimpleV1AdvertisedLayer.URGENT) 0 else 1 },
    { if (it.overdue == true) 0 else 1 },
    {
        // URGENT already sorts first by the first key, so this rank orders the remaining layers. A
        // null layer sorts last.
        when (it.layer) {
            SimpleV1AdvertisedLayer.URGENT -> 0
            SimpleV1AdvertisedLayer.NODE_SERVER -> 1
            SimpleV1AdvertisedLayer.PASSIVE -> 2
            SimpleV1AdvertisedLayer.DIRECT -> 3
            null -> 4
        }
    },
    { -(it.waitBucket ?: 0) },
    { it.pairKey.orEmpty() },
    { it.ticketId.orEmpty() }
)

/**
 * The combined case must come before the single-flag cases, or RESCUE_GATEWAY would never be
 * returned.
 */
private fun PrototypeNodeMetadata.toAdvertisedRole(): SimpleV1AdvertisedRole {
    return when {
        serverHelloOk && rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE_GATEWAY
        serverHelloOk -> SimpleV1AdvertisedRole.GATEWAY
        rescueCodeAccepted -> SimpleV1AdvertisedRole.RESCUE
        else -> SimpleV1AdvertisedRole.NORMAL
    }
}

internal fun Long?.orZero(): Long = this ?: 0L

internal fun SimpleV1AdvertisedRole.toLegacyRoleCode(
    gradient: SimpleV1AdvertisedGradient?
): String {
    return when (this) {
        SimpleV1AdvertisedRole.RESCUE_GATEWAY -> "rescue_gateway"
        SimpleV1AdvertisedRole.GATEWAY -> "gateway"
        SimpleV1AdvertisedRole.RESCUE -> "rescue"
        // A W gradient with hopCount 3 gives "normal_w3". B or no gradient gives "normal_b".
        SimpleV1AdvertisedRole.NORMAL -> when (gradient) {
            is SimpleV1AdvertisedGradient.W -> "normal_w${gradient.hopCount}"
            SimpleV1AdvertisedGradient.B,
            null -> "normal_b"
        }
    }
}

/**
 * For example, "Gate-Way 2" becomes "gateway2". An empty result becomes "unknown".
 */
internal fun cleanRoleCode(value: String): String =
    value.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }.take(32).ifBlank { "unknown" }

internal fun cleanDisplayName(value: String): String {
    // Two caps apply: 48 characters, then 64 UTF-8 bytes. For example, 48 three-byte characters
    // are 144 bytes and get cut to 21 characters (63 bytes). The final trim removes spaces exposed
    // by cutting.
    var clean = value.trim().filterNot { Character.isISOControl(it) }.take(48)
    // Drop trailing characters until the UTF-8 encoding fits the byte limit.
    while (clean.toByteArray(StandardCharsets.UTF_8).size > 64) {
        clean = clean.dropLast(1)
    }
    return clean.trim()
}

/**
 * The display-name rules apply first, then a tighter 24-byte cap.
 */
internal fun cleanPeerHintLabel(value: String): String {
    var clean = cleanDisplayName(value)
    // Drop trailing characters until the UTF-8 encoding fits the byte limit.
    while (clean.toByteArray(StandardCharsets.UTF_8).size > 24) {
        clean = clean.dropLast(1)
    }
    return clean.trim()
}

/**
 * A blank result becomes "0", so a version is never empty.
 */
internal fun cleanDataVersion(value: String): String =
    value.trim()
        .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
        .take(64)
        .ifBlank { "0" }

/**
 * Blank input or any disallowed character returns null rather than being stripped. The
 * 80-character cut happens before the check.
 */
internal fun cleanNodeIdForMetadata(value: String): String? {
    val nodeId = value.trim().take(80).takeIf { it.isNotBlank() } ?: return null
    return nodeId.takeIf { candidate ->
        candidate.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
    }
}

internal fun wireEncode(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * Malformed percent escapes decode to an empty string instead of throwing.
 */
internal fun wireDecode(value: String): String =
    runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault("")

internal fun SimpleV1AdvertisedRole.toPeerRole(): SimpleV1PeerRole =
    when (this) {
        SimpleV1AdvertisedRole.RESCUE_GATEWAY -> SimpleV1PeerRole.RESCUE_GATEWAY
        SimpleV1AdvertisedRole.GATEWAY -> SimpleV1PeerRole.GATEWAY
        SimpleV1AdvertisedRole.RESCUE -> SimpleV1PeerRole.RESCUE
        SimpleV1AdvertisedRole.NORMAL -> SimpleV1PeerRole.NORMAL
    }

internal fun MessageLayer.toAdvertisedLayer(): SimpleV1AdvertisedLayer =
    when (this) {
        MessageLayer.U -> SimpleV1AdvertisedLayer.URGENT
        MessageLayer.N -> SimpleV1AdvertisedLayer.NODE_SERVER
        MessageLayer.P -> SimpleV1AdvertisedLayer.PASSIVE
        MessageLayer.D -> SimpleV1AdvertisedLayer.DIRECT
    }

internal fun SimpleV1AdvertisedLayer.toRoutingLayer(): MessageLayer =
    when (this) {
        SimpleV1AdvertisedLayer.URGENT -> MessageLayer.U
        SimpleV1AdvertisedLayer.NODE_SERVER -> MessageLayer.N
        SimpleV1AdvertisedLayer.PASSIVE -> MessageLayer.P
        SimpleV1AdvertisedLayer.DIRECT -> MessageLayer.D
    }
