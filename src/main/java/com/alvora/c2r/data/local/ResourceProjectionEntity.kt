/*
 * A flat resource report with epoch-millisecond observation and expiry times; the quantity band
 * and location scope may be absent.
 */
package com.alvora.c2r.data.local

data class ResourceProjectionEntity(
    val recordId: String,
    val reporterNodeId: String,
    val resourceTypeCode: String,
    val quantityBandCode: String?,
    val locationScopeToken: String?,
    val observedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
)
