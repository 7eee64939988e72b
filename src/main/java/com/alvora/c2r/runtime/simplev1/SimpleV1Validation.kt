/*
 * Checks wire inputs with require, which throws IllegalArgumentException on a bad value. Node IDs,
 * types and plain IDs all go through requireId with different length bounds, and each allows only
 * ASCII letters, digits, hyphen, underscore and dot.
 */
package com.alvora.c2r.runtime.simplev1

internal object SimpleV1Validation {
    fun requireNodeId(value: String, label: String) {
        requireId(value, label, minimumLength = 2, maximumLength = SimpleV1ProtocolLimits.MAX_NODE_ID_LENGTH)
    }

    fun requireDestination(value: String) {
        // The literal SERVER is accepted as it is; any other destination must be a valid node ID.
        if (value != "SERVER") requireNodeId(value, "destination node ID")
    }

    fun requireType(value: String, label: String) {
        requireId(value, label, minimumLength = 2, maximumLength = SimpleV1ProtocolLimits.MAX_TYPE_LENGTH)
    }

    fun requireId(value: String, label: String, minimumLength: Int = 2, maximumLength: Int = SimpleV1ProtocolLimits.MAX_ID_LENGTH) {
        // Both bounds are inclusive, so with the defaults a one-character or empty ID fails.
        require(value.length in minimumLength..maximumLength && value.all { it.isWireTokenChar() }) {
            "$label is not a bounded wire token"
        }
    }

    fun requireHash(value: String, label: String) {
        // Uppercase hex digits fail, so a digest must be lowercased before this check.
        require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
            "$label must be a lowercase SHA-256 hex value"
        }
    }

    fun requireFrameEndpoint(
        session: SimpleV1SessionIdentity,
        senderNodeId: String,
        actualPeerNodeId: String
    ) {
        requireNodeId(senderNodeId, "frame sender node ID")
        requireNodeId(actualPeerNodeId, "frame actual peer node ID")
        val endpoints = setOf(session.requesterNodeId, session.targetNodeId)
        require(senderNodeId in endpoints && actualPeerNodeId in endpoints) {
            "frame endpoints are outside the requester/target pair"
        }
        // Together with the membership check, one endpoint must be the requester and the other the
        // target; if those two IDs are equal, every frame fails.
        require(senderNodeId != actualPeerNodeId) { "frame sender and actual peer must differ" }
    }

    fun requireManifest(entries: List<SimpleV1ManifestEntry>, label: String) {
        require(entries.size <= SimpleV1ProtocolLimits.MAX_MANIFEST_ITEMS) {
            "$label manifest has too many items"
        }
        // Two entries with the same work ID fail even when every other field differs.
        require(entries.map { it.workId }.distinct().size == entries.size) {
            "$label manifest contains duplicate work IDs"
        }
        require(entries.map { it.canonicalKey }.distinct().size == entries.size) {
            "$label manifest contains duplicate entries"
        }
    }

    private fun Char.isWireTokenChar(): Boolean {
        return this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' ||
            this == '-' || this == '_' || this == '.'
    }
}
