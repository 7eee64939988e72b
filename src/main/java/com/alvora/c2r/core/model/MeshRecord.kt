/*
 * Bundles a signed envelope with hash, payload, origin signature and key; construction fails when
 * the payload's encoding differs from the envelope's.
 */
package com.alvora.c2r.core.model

data class MeshRecord(
    val envelope: RecordEnvelope,
    val recordHash: ContentHash,
    val payload: RecordPayload,
    val originSignature: OriginSignature,
    val originPublicKey: OriginPublicKey,
) {
    init {
        require(payload.encoding == envelope.payloadEncoding) {
            "payload encoding must match the signed envelope"
        }
    }
}
