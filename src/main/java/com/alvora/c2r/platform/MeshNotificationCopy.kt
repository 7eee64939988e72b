/*
 * Holds notification title and text as resource ids with literal fallbacks.
 */
package com.alvora.c2r.platform

public data class MeshNotificationCopy(
    val titleResourceId: Int,
    val textResourceId: Int,
    val titleFallback: String,
    val textFallback: String
)
