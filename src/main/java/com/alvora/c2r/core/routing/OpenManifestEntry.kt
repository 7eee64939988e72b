/*
 * Describes one manifest work item by its id, content hash, size and layer. It rejects sizes that
 * are zero, negative or above the whole session byte cap.
 */
package com.alvora.c2r.core.routing

import com.alvora.c2r.core.model.ContentHash

/**
 * Routable metadata admitted for one manifest work item.
 */
data class OpenManifestEntry internal constructor(
    val workId: ManifestWorkId,
    val contentHash: ContentHash,
    val canonicalDataBytes: Int,
    val layer: MessageLayer,
) {
    init {
        require(canonicalDataBytes > 0) { "manifest DATA size must be positive" }
        require(canonicalDataBytes <= PairSessionCaps.MAX_DATA_BYTES) {
            "one manifest item exceeds the total session byte cap"
        }
    }
}
