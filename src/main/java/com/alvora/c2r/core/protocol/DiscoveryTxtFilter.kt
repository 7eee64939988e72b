/*
 * Screens a discovered network service by its service type, instance name and TXT record. It stops
 * at the first failed check and returns that check's rejection reason, or returns a provisional
 * hint holding the TXT node id and the peer protocol version when every check passes. The instance
 * name must be the fixed prefix plus a token derived by hashing the node id. A name built by
 * instanceName for a node therefore passes only with that node's node_id in the TXT record. The
 * object holds no state.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.NodeId

object DiscoveryTxtFilter {
    const val SERVICE_TYPE = "_alvora-c2r._tcp"
    const val INSTANCE_PREFIX = "AlvoRa-C2R-"
    const val TXT_APP_KEY = "app"
    const val TXT_APP_VALUE = "c2r"
    const val TXT_NODE_ID_KEY = "node_id"
    const val TXT_PROTOCOL_MAJOR_KEY = "proto_major"
    const val TXT_PROTOCOL_MINOR_KEY = "proto_minor"

    fun evaluate(
        registrationType: String?,
        instanceName: String?,
        txt: Map<String, String>,
        supported: Collection<ProtocolRange> = C2rProtocol.supported,
    ): DiscoveryFilterResult {
        if (!isExactServiceType(registrationType)) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.WRONG_SERVICE_TYPE
            )
        }
        if (instanceName == null || !instanceName.startsWith(INSTANCE_PREFIX)) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.WRONG_INSTANCE_PREFIX
            )
        }

        // The remaining token must be exactly 32 lowercase hex characters, so uppercase hex is
        // rejected.
        val instanceToken = instanceName.removePrefix(INSTANCE_PREFIX)
        if (!isCanonicalInstanceToken(instanceToken)) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.INVALID_INSTANCE_NODE_ID
            )
        }
        if (txt[TXT_APP_KEY] != TXT_APP_VALUE) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.WRONG_APP_MARKER
            )
        }

        val txtNodeId = parseNodeId(txt[TXT_NODE_ID_KEY])
            ?: return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.INVALID_TXT_NODE_ID
            )
        // Binds the advertised name to the TXT node id: the token must equal the first 32
        // characters of the SHA-256 digest value of the node id's UTF-8 bytes.
        if (instanceToken != instanceToken(txtNodeId)) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.NODE_ID_MISMATCH
            )
        }

        val major = parseCanonicalUnsignedInt(txt[TXT_PROTOCOL_MAJOR_KEY])
        val minor = parseCanonicalUnsignedInt(txt[TXT_PROTOCOL_MINOR_KEY])
        // Missing, empty, non-digit or leading-zero values such as "01" parse to null, and major 0
        // is rejected separately.
        if (major == null || minor == null || major == 0) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.INVALID_PROTOCOL_VERSION
            )
        }
        // Any IllegalArgumentException from the version constructor maps to the same rejection.
        val peerVersion = try {
            ProtocolVersion(major, minor)
        } catch (_: IllegalArgumentException) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.INVALID_PROTOCOL_VERSION
            )
        }
        if (supported.none { it.contains(peerVersion) }) {
            return DiscoveryFilterResult.Rejected(
                DiscoveryRejection.UNSUPPORTED_PROTOCOL
            )
        }

        return DiscoveryFilterResult.Provisional(
            ProvisionalDiscoveryHint(
                txtNodeId,
                peerVersion,
            )
        )
    }

    fun instanceName(nodeId: NodeId): String {
        val value = INSTANCE_PREFIX + instanceToken(nodeId)
        // The 11-character prefix plus the 32-character token gives a 43-byte name, within the
        // 63-byte limit; check throws IllegalStateException if the limit is exceeded.
        check(value.toByteArray(Charsets.UTF_8).size <= MAX_INSTANCE_LABEL_BYTES)
        return value
    }

    private fun isExactServiceType(value: String?): Boolean {
        if (value == null) {
            return false
        }
        // "_AlvoRa-C2R._tcp.local." passes after trimming and lowercasing.
        val normalized = value.trimEnd('.').lowercase()
        return normalized == SERVICE_TYPE || normalized == "$SERVICE_TYPE.local"
    }

    private fun parseNodeId(value: String?): NodeId? {
        if (value == null) {
            return null
        }
        return try {
            NodeId(value)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun parseCanonicalUnsignedInt(value: String?): Int? {
        if (value.isNullOrEmpty()) {
            return null
        }
        // "0" passes, but "007" is rejected.
        if (value.length > 1 && value.startsWith('0')) {
            return null
        }
        if (value.any { it !in '0'..'9' }) {
            return null
        }
        // Digit strings too large for Int, such as "9999999999", return null here.
        return value.toIntOrNull()
    }

    private fun instanceToken(nodeId: NodeId): String {
        return RecordDigests.sha256(nodeId.value.toByteArray(Charsets.UTF_8))
            .value.take(INSTANCE_TOKEN_HEX_CHARS)
    }

    private fun isCanonicalInstanceToken(value: String): Boolean {
        return value.length == INSTANCE_TOKEN_HEX_CHARS &&
            value.all { it in '0'..'9' || it in 'a'..'f' }
    }

    private const val INSTANCE_TOKEN_HEX_CHARS = 32

    private const val MAX_INSTANCE_LABEL_BYTES = 63
}
