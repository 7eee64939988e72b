/*
 * Describes a peer hint (node id, label, role code, optional gradient, position and heading) and
 * carries it between devices as a tilde-separated wire token. Both directions pass through
 * normalized(): toWireToken cleans before joining, and fromWireToken cleans after splitting. As a
 * result, a token only ever holds cleaned values, and a hint whose node id is rejected is neither
 * sent nor accepted.
 */
package com.alvora.c2r.platform

internal data class PrototypePeerHint(
    val nodeId: String,
    val label: String = "",
    val roleCode: String,
    val gradient: Int?,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val headingDegrees: Float? = null,
) {
    /**
     * Returns null only when the node id is rejected. Values out of range are handled in two ways:
     * the gradient is clamped (40 becomes 32, -3 becomes 0), while a bad coordinate such as
     * latitude 95.0 or a NaN or infinite heading is dropped to null.
     */
    fun normalized(): PrototypePeerHint? {
        val cleanNodeId = cleanNodeIdForMetadata(nodeId) ?: return null
        return copy(
            nodeId = cleanNodeId,
            label = cleanPeerHintLabel(label),
            roleCode = cleanRoleCode(roleCode),
            gradient = gradient?.coerceIn(0, 32),
            latitude = latitude?.takeIf { it in -90.0..90.0 },
            longitude = longitude?.takeIf { it in -180.0..180.0 },
            headingDegrees = headingDegrees?.takeIf { it.isFinite() }?.let(MetricMeshMapProjection::normalizeDegrees),
        )
    }

    /**
     * Absent optional values become empty fields, so the token always has seven fields. Numbers
     * are formatted with Locale.US so the decimal separator is always a dot: coordinates get six
     * decimals and heading gets one.
     */
    fun toWireToken(): String {
        val clean = normalized() ?: return ""
        return listOf(
            clean.nodeId,
            wireEncode(clean.label),
            clean.roleCode,
            clean.gradient?.toString() ?: "",
            clean.latitude?.let { "%.6f".format(java.util.Locale.US, it) }.orEmpty(),
            clean.longitude?.let { "%.6f".format(java.util.Locale.US, it) }.orEmpty(),
            clean.headingDegrees?.let { "%.1f".format(java.util.Locale.US, it) }.orEmpty(),
        ).joinToString("~")
    }

    companion object {
        /**
         * The field count picks the layout: 3 fields have no label, 4 add a label, and 7 add
         * coordinates and heading. Any other count gives null. A number that fails to parse
         * becomes null instead of rejecting the whole token.
         */
        fun fromWireToken(value: String): PrototypePeerHint? {
            val fields = value.split('~')
            return when (fields.size) {
                3 -> PrototypePeerHint(
                    nodeId = fields[0],
                    roleCode = fields[1],
                    gradient = fields[2].toIntOrNull(),
                )

                4 -> PrototypePeerHint(
                    nodeId = fields[0],
                    label = wireDecode(fields[1]),
                    roleCode = fields[2],
                    gradient = fields[3].toIntOrNull(),
                )

                7 -> PrototypePeerHint(
                    nodeId = fields[0],
                    label = wireDecode(fields[1]),
                    roleCode = fields[2],
                    gradient = fields[3].toIntOrNull(),
                    latitude = fields[4].toDoubleOrNull(),
                    longitude = fields[5].toDoubleOrNull(),
                    headingDegrees = fields[6].toFloatOrNull(),
                )

                else -> null
            }
                ?.normalized()
        }
    }
}
