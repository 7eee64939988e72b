/*
 * Holds the two negotiated manifest lists, one for each direction.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1NegotiatedManifest(
    val outboundFromLocal: List<SimpleV1ManifestEntry>,
    val inboundToLocal: List<SimpleV1ManifestEntry>,
)
