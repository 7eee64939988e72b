/*
 * Holds one node's mesh metadata and converts it to and from a text body of key=value pairs
 * separated by semicolons and tagged meta=v1. The route snapshot, the wire encoder and the decoder
 * all pass through normalized(), so values are clamped and filtered on the way out and on the way
 * in. toWireBody writes the fixed fields first, then appends as many peer hints as fit within 2048
 * UTF-8 bytes. fromWireBody reverses this and rejects any body that lacks meta=v1.
 */
package com.alvora.c2r.platform

internal data class PrototypeNodeMetadata(
    val displayName: String = "",
    val roleCode: String = "normal_b",
    val gradient: Int? = null,
    val routeToGateway: List<String> = emptyList(),
    val serverHelloOk: Boolean = false,
    val rescueCodeAccepted: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val headingDegrees: Float? = null,
    val dataVersion: String = "0",
    val peerHints: List<PrototypePeerHint> = emptyList(),
) {
    /**
     * Returns a copy with out-of-range values clamped or dropped: a gradient of 40 becomes 32, a
     * latitude of 95.0 becomes null, and a non-finite heading becomes null. Route ids that fail
     * cleaning are removed before the first 5 are kept. Peer hints keep the first entry for each
     * nodeId, then the first 4 of those.
     */
    fun normalized(): PrototypeNodeMetadata =
        copy(
            displayName = displayName.cleanDisplayName(),
            roleCode = roleCode.cleanRoleCode(),
            gradient = gradient?.coerceIn(0, MAX_GRADIENT),
            routeToGateway = routeToGateway.mapNotNull { it.cleanNodeIdForMetadata() }.take(MAX_ROUTE_NODES),
            latitude = latitude?.takeIf { it in -90.0..90.0 },
            longitude = longitude?.takeIf { it in -180.0..180.0 },
            headingDegrees = headingDegrees
                ?.takeIf { it.isFinite() }
                ?.let(MetricMeshMapProjection::normalizeDegrees),
            dataVersion = dataVersion.cleanDataVersion(),
            peerHints = peerHints.mapNotNull { it.normalized() }.distinctBy { it.nodeId }.take(MAX_PEER_HINTS),
        )

    fun toRouteSnapshot(): PrototypeNodeRouteSnapshot {
        val normalized = normalized()
        return PrototypeNodeRouteSnapshot(
            roleCode = normalized.roleCode,
            gradient = normalized.gradient,
            routeToGateway = normalized.routeToGateway,
            serverHelloOk = normalized.serverHelloOk,
            rescueCodeAccepted = normalized.rescueCodeAccepted,
        )
    }

    /**
     * Numbers are formatted with Locale.US so the decimal separator is always a dot. Absent values
     * are written as empty strings, and each value is wire-encoded on its own after its key.
     */
    fun toWireBody(): String {
        val normalized = normalized()
        val fixedBody = listOf(
            "meta" to "v1",
            "role" to normalized.roleCode,
            "gradient" to normalized.gradient?.toString().orEmpty(),
            "server" to if (normalized.serverHelloOk) "1" else "0",
            "rescue" to if (normalized.rescueCodeAccepted) "1" else "0",
            "lat" to normalized.latitude?.let { String.format(java.util.Locale.US, "%.6f", it) }.orEmpty(),
            "lon" to normalized.longitude?.let { String.format(java.util.Locale.US, "%.6f", it) }.orEmpty(),
            "heading" to normalized.headingDegrees?.let { String.format(java.util.Locale.US, "%.1f", it) }.orEmpty(),
            "route" to normalized.routeToGateway.joinToString(","),
            "version" to normalized.dataVersion,
        ).joinToString(";") { (key, value) -> "$key=${value.wireEncode()}" }
        val peerTokens = mutableListOf<String>()
        // Add peer hints in order until the encoded body would exceed 2048 bytes.
        for (hint in normalized.peerHints) {
            // The whole peers list is joined and encoded again for each candidate, because the
            // encoded size of the full body is what gets measured. Once a hint does not fit, the
            // loop stops, so later and possibly shorter hints are never tried.
            val candidateTokens = peerTokens + hint.toWireToken()
            val candidateBody = "$fixedBody;peers=${candidateTokens.joinToString(",").wireEncode()}"
            if (candidateBody.toByteArray(Charsets.UTF_8).size > 2_048) break
            peerTokens += hint.toWireToken()
        }
        // The peers key is always present, even when no hint fit.
        return "$fixedBody;peers=${peerTokens.joinToString(",").wireEncode()}"
    }

    companion object {
        fun fromWireBody(body: String): PrototypeNodeMetadata? {
            if (body.isBlank()) return null
            val fields = body.split(';')
                .mapNotNull { part ->
                    val index = part.indexOf('=')
                    // Parts with no '=' or with an empty key are skipped. The value is everything
                    // after the first '=', so any later '=' stays in the value. If a key repeats,
                    // toMap keeps its last value.
                    if (index <= 0) null else part.substring(0, index) to part.substring(index + 1).wireDecode()
                }
                .toMap()
            // A body with a missing or different meta tag is rejected outright rather than read
            // field by field.
            if (fields["meta"] != "v1") return null
            return PrototypeNodeMetadata(
                roleCode = fields["role"].orEmpty(),
                gradient = fields["gradient"]?.toIntOrNull(),
                routeToGateway = fields["route"].orEmpty().split(',').mapNotNull { it.cleanNodeIdForMetadata() },
                serverHelloOk = fields["server"] == "1",
                rescueCodeAccepted = fields["rescue"] == "1",
                latitude = fields["lat"]?.toDoubleOrNull(),
                longitude = fields["lon"]?.toDoubleOrNull(),
                headingDegrees = fields["heading"]?.toFloatOrNull(),
                dataVersion = fields["version"].orEmpty(),
                peerHints = fields["peers"].orEmpty().split(',').mapNotNull { PrototypePeerHint.fromWireToken(it) },
            ).normalized()
        }

        /**
         * These limits are applied only in normalized().
         */
        private const val MAX_GRADIENT = 32
        private const val MAX_ROUTE_NODES = 5
        private const val MAX_PEER_HINTS = 4
    }
}
