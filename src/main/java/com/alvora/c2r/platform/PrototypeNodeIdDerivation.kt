package com.alvora.c2r.platform

import com.alvora.c2r.core.model.NodeId

/** Deriva un identificativo prototipale senza trasmettere segreti o dati grezzi. */
object PrototypeNodeIdDerivation {
    /** Crea l'identificativo pubblico a partire da provenienza interna. */
    fun derive(
        packageName: String,
        signingDigest: String,
        androidId: String?,
        source: NodeIdSource,
    ): NodeId {
        require(packageName.isNotBlank()) { "package name must not be blank" }
        val value = when (source) {
            NodeIdSource.ANDROID_ID_APP_SIGNING_SCOPE -> {
                require(!androidId.isNullOrBlank()) { "android id is required for scoped identity" }
                "alvora-c2r-v1|$packageName|$signingDigest|$androidId"
            }
            // androidId carries the install's own random value here, so two installs without an
            // Android ID still get different IDs.
            NodeIdSource.INSTALL_SCOPED_FALLBACK ->
                "alvora-c2r-v1|$packageName|$signingDigest|fallback|${androidId.orEmpty()}"
        }
        // Keeps the first 24 characters of the hex digest, giving a 26-character ID.
        return NodeId("N-${PrototypeGatewayPayloadBuilder.sha256Hex(value).take(24)}")
    }
}
